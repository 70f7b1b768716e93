/*
 * Backs two GUI-facing services that forward the pipeline to the services in wm.b2b.edi.util.GUI.
 * The format service forwards with no checks. The property service first tests a role-based
 * functional privilege: the edit privilege when action is "change", and the view privilege
 * otherwise. If the test fails, it writes "Error " plus a log message into the pipeline's
 * "message" and returns without forwarding. Any exception is rethrown wrapped in a
 * ServiceException.
 */
package wm.b2b.edi.portal;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.portal.RoleBasedAccess;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.io.File;

import wm.b2b.edi.templateMgr;

public final class adminImpl
{
	static final adminImpl _instance = new adminImpl();
	static adminImpl _newInstance()     { return new adminImpl(); }
	static adminImpl _cast(Object o) { return (adminImpl)o; }

public static final void format( IData pipeline )
        throws ServiceException
{
  // wm.b2b.edi.util.GUI:format
  try
  {
    // The same pipeline object is passed on, so the called service's outputs appear in the
    // caller's pipeline.
    Service.doInvoke("wm.b2b.edi.util.GUI", "format", pipeline);
  }
  catch(Exception e)
  {
    throw new ServiceException(e);
  }
}

public static final void property( IData pipeline )
        throws ServiceException
{
  // wm.b2b.edi.util.GUI:property
	try
	{
		String action = ValuesEmulator.getString( pipeline, "action" );
		// Written this way so a null or missing action falls to the view check rather than
		// failing.
		if ( "change".equals( action ) )
		{
			boolean allow = RoleBasedAccess.testFunctionalPrivilege( "fp_edit_tn_props" );
			if ( !allow )
			{
				// The path of properties.cnf in the WmEDI config directory is used only as the
				// second argument of the denial message.
				File propFile = new File(Server.getResources().getPackageConfigDir( "WmEDI" ), "properties.cnf");
				String msg = templateMgr.getLogMsg( "EDICOR.000012.000004", new String[] { InvokeState.getCurrentUser().getName(), propFile.getPath() } );
				ValuesEmulator.put( pipeline, "message", "Error " + msg );
				return;
			}
		}
		else
		{
			boolean allow = RoleBasedAccess.testFunctionalPrivilege( "fp_view_tn_props" );
			if ( !allow )
			{
				File propFile = new File(Server.getResources().getPackageConfigDir( "WmEDI" ), "properties.cnf");
				String msg = templateMgr.getLogMsg( "EDICOR.000012.000003", new String[] { InvokeState.getCurrentUser().getName(), propFile.getPath() } );
				ValuesEmulator.put( pipeline, "message", "Error " + msg );
				return;
			}
		}
		
		// Reached only when the privilege test for the requested action passed.
		Service.doInvoke("wm.b2b.edi.util.GUI", "property", pipeline);
	}
	catch(Exception e)
	{
		throw new ServiceException(e);
	}
  
}
}
