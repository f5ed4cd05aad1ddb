package be.raldavex.dkvbelgium.workflow.document;

import android.content.Context;
import android.util.Log;

import be.raldavex.dkvbelgium.PdfDocument;
import be.raldavex.dkvbelgium.R;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.SearchMatch;
import com.dropbox.core.v2.files.SearchResult;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.UploadSessionLookupErrorException;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeBackground;

/**
 * Uploads a document's content file to the Dropbox root under the first free name, for example
 * "Name.pdf", then "Name(1).pdf".
 */
@EBean
public class DropboxSupport {
    /**
     * 8L << 20 = 8,388,608 bytes per start or append request.
     */
    private static final long CHUNKED_UPLOAD_CHUNK_SIZE = 8L << 20; // 8MiB
    /**
     * Caps retries of the whole chunked upload; each retry resumes from the offset reached so far.
     */
    private static final int CHUNKED_UPLOAD_MAX_ATTEMPTS = 5;

    private final Context context;

    public DropboxSupport(Context context) {
        this.context = context;
    }

    /**
     * The client for a token. With the system property dropbox.api.url set to the address of a
     * replacement of the Dropbox API on this machine (for instance "http://127.0.0.1:8080"), its
     * requests go there, path unchanged, instead of to Dropbox's api and content hosts.
     */
    public static DbxClientV2 newClient(DbxRequestConfig config, String token) {
        String apiUrl = System.getProperty("dropbox.api.url");
        if (apiUrl == null) {
            return new DbxClientV2(config, token);
        }
        return new DbxClientV2(config.copy().withHttpRequestor(new LocalRequestor(apiUrl)).build(), token);
    }

    /**
     * Must run off the UI thread because every Dropbox call here blocks. The limit 16777216 is 16
     * MiB, so a file of exactly 16 MiB still goes in one request.
     */
    @SupposeBackground
    public void upload(PdfDocument document, DbxClientV2 client) throws FileUploadException {
        // Files up to 16MiB go in a single request, larger ones in chunks
        if (document.getContentFile(context).length() <= 16777216L) {
            singleUpload(document, client);
        } else {
            chunkedUpload(document, client);
        }
    }

    private void singleUpload(PdfDocument document, DbxClientV2 client) throws FileUploadException {
        File content = document.getContentFile(context);
        try (InputStream in = new FileInputStream(content)) {
            // The name lookup runs a search before the upload and can itself throw
            // FileUploadException.
            client.files().uploadBuilder("/" + determineFileNameForDocument(document, client))
                    .withMode(WriteMode.ADD)
                    .withClientModified(new Date(content.lastModified()))
                    .uploadAndFinish(in);

            Log.e("Dbx", "Uploaded to Dropbox!!!");
        } catch (DbxException ex) {
            // Dropbox failures and local read failures map to different user-facing messages.
            throw new FileUploadException(context.getString(R.string.dropbox_error_uploading_file), ex);
        } catch (IOException ex) {
            throw new FileUploadException(context.getString(R.string.dropbox_error_reading_file), ex);
        }
    }

    /**
     * Starts a session with one chunk, appends full chunks while more than one chunk remains, then
     * finishes with the rest. For 20 MiB: start 8, append 8 (16 done), finish with 4. Session
     * errors other than a wrong offset, and running out of attempts, fail the upload.
     */
    private void chunkedUpload(PdfDocument document, DbxClientV2 client) throws FileUploadException {
        File content = document.getContentFile(context);
        long size = content.length();

        long uploaded = 0L;
        DbxException lastException = null;
        int i = 0;

        String sessionId = null;

        // Never true when reached through upload(), which sends only files above 16 MiB here.
        if (size < CHUNKED_UPLOAD_CHUNK_SIZE) {
            Log.e("Dbx", "File too small, use upload() instead.");
            return;
        }

        while (i < CHUNKED_UPLOAD_MAX_ATTEMPTS) {
            if (i > 0) {
                Log.i("Dbx", String.format("Retrying chunked upload (%d / %d attempts)", i + 1, CHUNKED_UPLOAD_MAX_ATTEMPTS));
            }

            // Each attempt reopens the file and skips to `uploaded`, so the stream position
            // matches the session offset.
            try (InputStream in = new FileInputStream(content)) {
                in.skip(uploaded);
                // The session is started only once; later attempts reuse its id and go straight to
                // appending.
                if (sessionId == null) {
                    sessionId = client.files().uploadSessionStart()
                            .uploadAndFinish(in, CHUNKED_UPLOAD_CHUNK_SIZE)
                            .getSessionId();
                    uploaded += CHUNKED_UPLOAD_CHUNK_SIZE;
                }
                // The cursor offset must equal the bytes the server already holds.
                UploadSessionCursor cursor = new UploadSessionCursor(sessionId, uploaded);

                // Upload chunks until we have less than a chunk left, then finish
                while ((size - uploaded) > CHUNKED_UPLOAD_CHUNK_SIZE) {
                    client.files().uploadSessionAppendV2(cursor)
                            .uploadAndFinish(in, CHUNKED_UPLOAD_CHUNK_SIZE);
                    uploaded += CHUNKED_UPLOAD_CHUNK_SIZE;
                    cursor = new UploadSessionCursor(sessionId, uploaded);
                }

                // Finish upload
                CommitInfo commitInfo = CommitInfo.newBuilder("/" + determineFileNameForDocument(document, client))
                        .withMode(WriteMode.ADD)
                        .withClientModified(new Date(content.lastModified()))
                        .build();
                // Sends whatever is left, at most one chunk, and commits it under the chosen name.
                client.files().uploadSessionFinish(cursor, commitInfo)
                    .uploadAndFinish(in, size - uploaded);

                Log.e("Dbx", "Uploaded to Dropbox!!!");
                return;
            } catch (RetryException ex) {
                lastException = ex;
                // RetryExceptions contain a backoff interval which we need to wait for.
                sleepQuietly(ex.getBackoffMillis());
            } catch (NetworkIOException ex) {
                // network issue with Dropbox (maybe a timeout) try again
                lastException = ex;
            } catch (UploadSessionLookupErrorException ex) {
                lastException = ex;
                if (ex.errorValue.isIncorrectOffset()) {
                    // Adopts the server's offset; the next attempt skips the file to it.
                    uploaded = ex.errorValue.getIncorrectOffsetValue().getCorrectOffset();
                } else {
                    // Something happened with the upload session that we can't correct for,
                    // so we log the error and give up.
                    Log.e("Dbx", "Error uploading to Dropbox", lastException);
                    throw new FileUploadException(context.getString(R.string.dropbox_error_uploading_file), ex);
                }
            } catch (UploadSessionFinishErrorException ex) {
                lastException = ex;
                if (ex.errorValue.isLookupFailed() && ex.errorValue.getLookupFailedValue().isIncorrectOffset()) {
                    // Same offset correction as above, reported through the finish call.
                    uploaded = ex.errorValue.getLookupFailedValue().getIncorrectOffsetValue().getCorrectOffset();
                } else {
                    // some other problem, we need to bail!
                    Log.e("Dbx", "Error uploading to Dropbox", lastException);
                    throw new FileUploadException(context.getString(R.string.dropbox_error_uploading_file), ex);
                }
            } catch (DbxException ex) {
                // Any other Dropbox error is not retried.
                throw new FileUploadException(context.getString(R.string.dropbox_error_uploading_file), ex);
            } catch (IOException ex) {
                throw new FileUploadException(context.getString(R.string.dropbox_error_reading_file), ex);
            }

            // Reached only after a retryable failure; a success returns inside the try.
            i += 1;
        }

        // If we get here then we ran out of attempts
        Log.e("Dbx", "Maxed out upload attempts to Dropbox.", lastException);
        throw new FileUploadException(context.getString(R.string.dropbox_error_uploading_file), lastException);
    }

    /**
     * An interrupt ends the wait early and stays set on the thread for the calls that follow.
     */
    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            // just exit back to the caller who will handle this
            Log.w("Dbx", "Error uploading to Dropbox: interrupted during backoff.");
            Thread.currentThread().interrupt();
        }
    }

    private String determineFileNameForDocument(PdfDocument document, DbxClientV2 client) throws FileUploadException {
        return doDetermineFileName(document, new ArrayList<>(), client, 0L);
    }

    /**
     * Pages through the search results recursively, gathering names across pages in existingNames,
     * and resumes each page at results.getStart().
     */
    private String doDetermineFileName(PdfDocument document, List<String> existingNames, DbxClientV2 client, long start) throws FileUploadException {
        SearchResult results;
        try {
            // Empty search path searches the whole Dropbox
            results = client.files().searchBuilder("", document.getName())
                    .withStart(start)
                    .start();
        } catch (DbxException ex) {
            throw new FileUploadException(context.getString(R.string.dropbox_error_listing_files), ex);
        }
        for (SearchMatch match : results.getMatches()) {
            String name = match.getMetadata().getName();
            // Search hits can match the name without starting with it; only names with this prefix
            // can collide.
            if (name.startsWith(document.getName())) {
                existingNames.add(name);
            }
        }
        if (results.getMore()) {
            return doDetermineFileName(document, existingNames, client, results.getStart());
        } else {
            // Version 0 gives no suffix; the loop ends because the name list is finite.
            int i = 0;
            while (true) {
                String test = createFileName(document.getName(), i);
                i += 1;
                if (!existingNames.contains(test)) {
                    return test;
                }
            }
        }
    }

    /**
     * ("Report", 0) gives "Report.pdf"; ("Report", 2) gives "Report(2).pdf".
     */
    private String createFileName(String prefix, int version) {
        return prefix
                + (version < 1 ? "" : "(" + version + ")")
                + ".pdf";
    }

    /**
     * Sends each request to apiUrl + the request's path through the standard requestor.
     */
    private static final class LocalRequestor extends HttpRequestor {
        private final String apiUrl;

        LocalRequestor(String apiUrl) {
            this.apiUrl = apiUrl;
        }

        private String local(String url) throws IOException {
            return apiUrl + new URL(url).getFile();
        }

        @Override
        public Response doGet(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.doGet(local(url), headers);
        }

        @Override
        public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.startPost(local(url), headers);
        }

        @Override
        public Uploader startPostInStreamingMode(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.startPostInStreamingMode(local(url), headers);
        }

        @Override
        public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.startPut(local(url), headers);
        }
    }
}
