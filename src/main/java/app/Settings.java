package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Settings kept in one record of the "setting" record store.
 */
public final class Settings
{
    public static long timeoutMillis = 5000;
    public static int undoSteps = 3;
    public static String basePath = "/";

    public static final void save()
    {
        try
        {
            final ByteArrayOutputStream storedSettings = new ByteArrayOutputStream();
            {
                final DataOutputStream out = new DataOutputStream(storedSettings);

                // The field order here must match load(): undoSteps as one byte, then the timeout as
                // a long, then the path as UTF. write keeps only the low 8 bits of undoSteps.
                out.write(undoSteps);
                out.writeLong(timeoutMillis);
                out.writeUTF(basePath);
                out.flush();
                out.close();
            }
            final byte[] rawData = storedSettings.toByteArray();
            final RecordStore recstore = RecordStore.openRecordStore("setting", true);

            // The first record is overwritten if there is one, so the store never holds more than
            // one record. The store is closed even when the write fails.
            try
            {
                if (recstore.getNumRecords() > 0)
                {
                    final RecordEnumeration renum = recstore.enumerateRecords(null, null, false);
                    recstore.setRecord(renum.nextRecordId(), rawData, 0, rawData.length);
                }
                else
                {
                    recstore.addRecord(rawData, 0, rawData.length);
                }
            }
            finally
            {
                recstore.closeRecordStore();
            }
        }
        catch (RecordStoreException rstex)
        {

        }
        catch (IOException ex)
        {
        }
    }


    /**
     * Settings are left at their defaults when the store is empty or reading fails.
     */
    public static final void load()
    {
        try
        {
            final RecordStore recstore = RecordStore.openRecordStore("setting", true);

            if (recstore.getNumRecords() > 0)
            {
                final RecordEnumeration renum = recstore.enumerateRecords(null, null, false);
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(renum.nextRecord()));
                undoSteps = in.read();
                timeoutMillis = in.readLong();
                basePath = in.readUTF();
                in.close();
            }

            recstore.closeRecordStore();
        }
        catch (RecordStoreException rstex)
        {

        }
        catch (IOException ex)
        {
        }
    }
}
