/*
 * Keeps the name of a custom ebook-download permission as a constant, so code can reference it.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android;

public final class Manifest {
    public static final class permission {
        /** custom permission for downloading ebook
           */
        public static final String DOWNLOAD_EBOOK="android.permission.mmis.DOWNLOAD_EBOOK";
        
    }
}
