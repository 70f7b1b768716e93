/*
 * Static queries delegate to a back end picked once at class initialization: PRTBridge_Impl when
 * it loads and instantiates, otherwise a fallback that reports no database and a null instance id.
 */
package wm.b2b.editn;

public class PRTBridge
{
    static {
        try {
            Class cls = Class.forName("wm.b2b.editn.PRTBridge_Impl");
            actualBridge = (InternalBridge) cls.newInstance();
        } catch (Throwable thr) {
            actualBridge = new NoPRTBridge_Impl();
        }
    }

    /**
     * Declared without an initializer, so it keeps the value the earlier static block assigned.
     */
    static InternalBridge actualBridge;

    public static boolean isDBConfigured()
    {
        return actualBridge.isDBConfigured();
    }

    public static String getInstanceId(String name) throws Exception
    {
       return actualBridge.getInstanceId(name);
    }

    interface InternalBridge
    {
        public boolean isDBConfigured();
        public String getInstanceId(String name) throws Exception;
    }

    static class NoPRTBridge_Impl implements InternalBridge
    {
        public boolean isDBConfigured() { return false; }
        public String getInstanceId(String name) { return null; }
    }
}
