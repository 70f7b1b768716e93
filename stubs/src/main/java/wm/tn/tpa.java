// Stand-in for Trading Networks' agreement services (wm.tn.tpa): createTPA.
package wm.tn;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.tpa.TPAStore;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import pub.schema;

public class tpa {
    /**
     * In: senderID, receiverID, agreementID, status (default "agreed"), IDataTypeName (an IS
     * document type whose default values the data starts from, optional), tpaData (values
     * that replace those at their paths). Stores the agreement, replacing the one with the same keys.
     */
    public static void createTPA(IData pipeline) throws ServiceException {
        String type = ValuesEmulator.getString(pipeline, "IDataTypeName");
        String status = ValuesEmulator.getString(pipeline, "status");
        IData data = type == null ? IDataFactory.create() : schema.defaults(schema.type(type));
        replace(data, (IData)ValuesEmulator.get(pipeline, "tpaData"));
        try {
            TPAStore.current().saveTPA(new TPA(ValuesEmulator.getString(pipeline, "senderID"),
                    ValuesEmulator.getString(pipeline, "receiverID"), ValuesEmulator.getString(pipeline, "agreementID"),
                    status == null ? "agreed" : status, data));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** Puts each value given into data at its path: documents go into the documents there, other values replace. */
    private static void replace(IData data, IData given) {
        String[] keys = ValuesEmulator.getKeys(given);
        for (int i = 0; i < keys.length; i++) {
            Object v = ValuesEmulator.get(given, keys[i]);
            Object old = ValuesEmulator.get(data, keys[i]);
            if (v instanceof IData && old instanceof IData) {
                replace((IData)old, (IData)v);
            } else {
                ValuesEmulator.put(data, keys[i], v);
            }
        }
    }
}
