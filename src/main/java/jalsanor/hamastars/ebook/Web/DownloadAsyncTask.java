/*
 * Runs a background loop that, while the public bRunning flag is true, wakes once a second,
 * advances a four-character spinner and logs a running count. Each spinner step is logged on the
 * UI thread through onProgressUpdate, and a toast appears when the loop ends. The caller sets
 * bRunning to true before execute and clears it to stop.
 */
package jalsanor.hamastars.ebook.Web;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.Toast;

import jalsanor.hamastars.ebook.utility.DebugMessage;

public class DownloadAsyncTask extends AsyncTask<Void, String, Void> {
    String DEV = "DownloadAsyncTask";

    Context context;
    private String strRunningMark;
    public boolean bRunning;
    private int totalCount = 0;

    public DownloadAsyncTask(Context _context)
    {
        context = _context;
    }

    @Override
    protected void onPostExecute(Void param) {
        Toast.makeText(context, "onPostExecute", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPreExecute () {
        // onPreExecute runs before doInBackground, so the first mark published is a backslash.
        strRunningMark = "-";
    }

    @Override
    protected void onProgressUpdate(String... values) {
        DebugMessage.informationLog(DEV, "onProgressUpdate", "" + values[0]);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The flag is checked once per pass, so after it is cleared the loop ends once the current
        // one-second sleep is over.
        while (bRunning)
        {
            strRunningMark = rotateMarking(strRunningMark);
            publishProgress(strRunningMark);

            SystemClock.sleep(1000);
            totalCount++;

            DebugMessage.informationLog(DEV, "doInBackground", "" + totalCount);
        }


        return null;
    }

    /**
     * Steps from - to \ to | to / and back to -; any other input starts again at -.
     */
    private String rotateMarking(String _strMarking)
    {
        if (_strMarking == "-")
            return "\\";
        else if (_strMarking == "\\")
            return "|";
        else if (_strMarking == "|")
            return "/";
        else
            return "-";
    }
}
