/*
 * Keeps the installed pops of a shuffle group topped up or rotated. onHandleIntent takes a
 * positive group id from the intent and queues a RefreshShuffleGroup job on a single-thread
 * executor created in onCreate. A job does work at most once per 24 hours per group, tracked by a
 * "last_shuffle_update_<id>" timestamp preference. It looks the group up in the cached group list,
 * then either downloads missing pops until up to 10 are installed or, once that target is met,
 * swaps about half of them for random pops that are not installed. Each download is an HTTP GET of
 * the pop's file name used as a URL, saved under a "pops" folder on external storage and then
 * registered with the application.
 */
package com.melvinor;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.melvinor.api.content.GetPopGroups;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.common.data.Pop;
import com.melvinor.common.data.PopGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ShuffleRefresher extends IntentService {

    public static final String EXTRA_GROUP_ID = "group_id";

    private ExecutorService mExecutor;

    public ShuffleRefresher() {
        super("ShuffleRefresher");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One thread runs the queued jobs one after another, so two refreshes never update the
        // installed list or a timestamp at the same time.
        mExecutor = Executors.newFixedThreadPool(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra yields 0, which the check below ignores.
        int groupId = intent.getIntExtra("group_id", 0);
        if (groupId > 0) {
            Logger.l("request shuffle refresh: " + groupId);
            mExecutor.submit(new RefreshShuffleGroup(groupId));
        }
    }

    private class RefreshShuffleGroup implements Runnable {
        private int mGroupId;

        public RefreshShuffleGroup(int group) {
            mGroupId = group;
        }

        @Override
        public void run() {
            // 86400000 ms is 24 hours. The timestamp is written only after the group lookup
            // succeeds, so a missing group leaves it unchanged and the next request tries again.
            long lastShuffleUpdate = Pref.getPrefLong("last_shuffle_update_" + mGroupId);
            if ((System.currentTimeMillis() - lastShuffleUpdate) > 86400000) {
                ArrayList<Pop> installedPops = ((PopsApp)getApplication()).getMyPopsByGroup(mGroupId);
                // Reads only the cached group list; if the id is not found there is nothing to
                // refresh from, and the next request tries again.
                PopGroup group = getGroup(mGroupId);
                if (group == null) {
                    return;
                }
                ArrayList<Pop> pops = group.getPops();
                // The target is capped at 10: a group of 25 pops gives 10, a group of 6 gives 6.
                int requirePopsCount = Math.min(10, pops.size());
                if (installedPops.size() < requirePopsCount) {
                    int installedCount = installedPops.size();
                    // Stops at the target or at the end of the list. Pops already installed are
                    // skipped, and failed downloads do not count, so fewer than the target may end
                    // up installed.
                    for (int i = 0; installedCount < requirePopsCount && i < pops.size(); i++) {
                        Pop pop = pops.get(i);
                        if (!isInArray(pop, installedPops) && installPop(pop)) {
                            installedCount++;
                        }
                    }
                }
                else if (requirePopsCount < pops.size()) {
                    // Reached only when the target is already met and the group has more pops than
                    // the target, so there is something left to rotate in. It makes target/2 swap
                    // attempts, 5 for a target of 10. Each successful install removes the entry at
                    // the head of installedPops from the application.
                    for (int i = 0; i < (requirePopsCount / 2); i++) {
                        Pop pop = getRandomPop(pops, installedPops);
                        if (pop != null) {
                            if (installPop(pop)) {
                                Pop replacedPop = installedPops.remove(0);
                                ((PopsApp)getApplication()).removeFromMyPops(replacedPop.getId());
                            }
                        }
                    }
                }

                // Written after either branch, also when every download failed, so the group then
                // waits another day.
                Pref.setPrefLong("last_shuffle_update_" + mGroupId, System.currentTimeMillis());
            }
        }

        /**
         * Reads cached data only and returns the first group with a matching id, or null.
         */
        private PopGroup getGroup(int id) {
            PopGroup retVal = null;

            GetPopGroups getGroups = new GetPopGroups(getApplicationContext());
            getGroups.useCacheOnly(true);
            getGroups.call();
            ArrayList<PopGroup> groups = getGroups.getResult();
            for (int i = 0; retVal == null && i < groups.size(); i++) {
                PopGroup g = groups.get(i);
                if (g.getId() == id) {
                    retVal = g;
                }
            }
            return retVal;
        }

        /**
         * Matches by id rather than by object identity.
         */
        private boolean isInArray(Pop pop, ArrayList<Pop> pops) {
            boolean retVal = false;
            for (Pop p : pops) {
                if (p.getId() == pop.getId()) {
                    retVal = true;
                    break;
                }
            }
            return retVal;
        }

        /**
         * Tries up to 10 random indexes first. If all of them hit ignored pops, it scans every
         * index once from a random start, wrapping with modulo: with size 5 and start 3 it visits
         * 3, 4, 0, 1, 2. It returns null only when every pop is in ignorePops.
         */
        private Pop getRandomPop(ArrayList<Pop> pops, ArrayList<Pop> ignorePops) {
            Pop retVal = null;
            int tryCount = 0;
            while (tryCount < 10 && retVal == null) {
                tryCount++;
                int randIndex = (int)(Math.random() * pops.size());
                Pop p = pops.get(randIndex);
                if (!isInArray(p, ignorePops)) {
                    retVal = p;
                }
            }

            // random picks failed, scan the list from a random start
            if (retVal == null) {
                int randIndex = (int)(Math.random() * pops.size());
                for (int i = 0; retVal == null && i < pops.size(); i++) {
                    int index = (randIndex + i) % pops.size();
                    Pop p = pops.get(index);
                    if (!isInArray(p, ignorePops)) {
                        retVal = p;
                    }
                }
            }
            return retVal;
        }


        /**
         * On input the pop's file name holds the download URL. Only a non-empty result replaces it
         * with the local path and registers the pop; a failed download leaves the pop unchanged
         * and unregistered.
         */
        private boolean installPop(Pop pop) {
            boolean retVal = false;
            Logger.l("intalling pop - " + pop.getId() + " = group: " + pop.getGroupId());
            String fileName = downloadPop(pop);
            if (!TextUtils.isEmpty(fileName)) {
                pop.setFileName(fileName);
                ((PopsApp)getApplication()).addToMyPops(pop);
                retVal = true;
            }
            Logger.l("intalling pop - " + pop.getId() + " done=" + retVal);
            return retVal;
        }

        private String downloadPop(Pop pop) {
            String fileName = null;

            Logger.l("download pop: " + pop.getId() + " - " + pop.getFileName());
            HttpClient httpClient = null;
            try {
                HttpParams httpParams = new BasicHttpParams();
                // Connect and read timeouts are both 10 seconds, so a stalled server ends the
                // attempt with null instead of holding the single executor thread.
                HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
                HttpConnectionParams.setSoTimeout(httpParams, 10000);

                httpClient = new DefaultHttpClient(httpParams);

                HttpGet request;
                HttpResponse response;

                request = new HttpGet(pop.getFileName());
                response = httpClient.execute(request);
                // Any status other than 200 logs the reason and leaves the result null.
                if (response.getStatusLine().getStatusCode() != 200) {
                    Logger.l(response.getStatusLine().getReasonPhrase());
                }
                else {
                    // The millisecond timestamp gives each download its own local file name.
                    fileName = readStream(response, "pop_" + System.currentTimeMillis() + ".pop");
                }
            }
            catch (Exception e) {
                Logger.l(e);
            }
            finally {
                // Closes the client's connections, also one whose body was not read.
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }

            return fileName;
        }

        /**
         * Returns the full path written. It returns null when no output path exists or when
         * reading the stream fails, and in the second case it deletes the partly written file.
         */
        private String readStream(HttpResponse response, String fileName) {
            String tmpFileName = null;
            try {
                InputStream content = response.getEntity().getContent();
                try {
                    String path = getOutputPath();
                    if (path != null) {
                        tmpFileName = path + "/" + fileName;
                        File outFile = new File(tmpFileName);
                        FileOutputStream output = new FileOutputStream(outFile);
                        try {
                            byte[] buffer = new byte[1024 * 64];
                            int bytesRead = content.read(buffer);
                            // read returns -1 at the end of the stream, which ends the loop; a
                            // read of 0 also ends it.
                            while (bytesRead > 0) {
                                output.write(buffer, 0, bytesRead);
                                bytesRead = content.read(buffer);
                            }
                        }
                        catch (Exception e) {
                            Logger.l(e);
                            outFile.delete();
                            tmpFileName = null;
                        }
                        output.close();
                    }
                }
                catch (Exception e) {
                    Logger.l(e);
                }

                content.close();
            }
            catch (Exception e) {
                Logger.l(e);
            }

            return tmpFileName;
        }

        /**
         * On API 8 and later it prefers the app's external cache directory when one exists,
         * otherwise the external storage root. It appends "/pops" and creates the folder,
         * returning null only when no base directory is available.
         */
        private String getOutputPath() {
            File sdCardPath = Environment.getExternalStorageDirectory();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                File externalCacheDir = getExternalCacheDir();
                if (externalCacheDir != null) {
                    sdCardPath = externalCacheDir;
                }
            }

            String absolutePath = null;
            if (sdCardPath != null) {
                String path = sdCardPath + "/pops";

                File pathFile = new File(path);
                pathFile.mkdirs();
                absolutePath = pathFile.getAbsolutePath();
            }
            return absolutePath;
        }
    }
}
