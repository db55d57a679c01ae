/*
 * Fetches the current filter customizations from the backend off the main thread. Callers override
 * onPostExecute and treat null as failure.
 */
package com.drariren.pornblocker.customfilter;

import android.os.AsyncTask;

import com.drariren.pornblocker.BackendCommunicator;
import com.drariren.sms.model.FilterCustomizations;

public class GetFilterCustomizationsTask extends AsyncTask<Void, Void, FilterCustomizations> {
    @Override
    protected FilterCustomizations doInBackground(Void... args){
        return BackendCommunicator.GetFilterCustomizations();
    }
}
