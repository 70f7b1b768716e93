/*
 * Forwards both bridge queries to classes under com.wm.app.prt; its constructor fails when
 * TNDispatcher cannot be loaded, which makes PRTBridge use its fallback.
 */
package wm.b2b.editn;

class PRTBridge_Impl implements PRTBridge.InternalBridge
{
    public PRTBridge_Impl() throws ClassNotFoundException
    {
        // Test dependency
        Class.forName("com.wm.app.prt.tn.TNDispatcher");
    }

    public boolean isDBConfigured()
    {
        return com.wm.app.prt.InstanceManager.isDBConfigured();
    }

    public String getInstanceId(String name) throws Exception
    {
        return com.wm.app.prt.tn.TNDispatcher.getInstanceId(null, name);
    }

}
