/*
 * Uploads the FilterCustomizations given to the constructor off the main thread. The backend's
 * Boolean result goes to onPostExecute, which callers override to handle success or failure.
 */
package com.drariren.pornblocker.customfilter;

import android.os.AsyncTask;

import com.drariren.pornblocker.BackendCommunicator;
import com.drariren.sms.model.FilterCustomizations;

public class UpdateFilterCustomizationsTask extends AsyncTask<Void, Void, Boolean> {

    private final FilterCustomizations fc;
    public UpdateFilterCustomizationsTask(FilterCustomizations fc) {
        this.fc = fc;
    }
    @Override
    protected Boolean doInBackground(Void... args){
        return BackendCommunicator.UpdateFilterCustomizations(fc);
    }
}
