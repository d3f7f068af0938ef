// Stand-in for the NewPipe extractor library, which no registry serves: only the members the app calls.
// It talks through the Downloader it is given to the YouTube stand-in server (system property syleria.youtube).
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

public final class NewPipe {
    private static volatile Downloader downloader;
    private static volatile Localization localization;
    private static volatile ContentCountry country;

    private NewPipe() {}

    public static void init(Downloader d) {
        // NewPipe defaults to en-GB and GB here; this stub leaves both null.
        init(d, null, null);
    }

    public static void init(Downloader d, Localization l, ContentCountry c) {
        downloader = d;
        localization = l;
        country = c;
    }

    public static Downloader getDownloader() {
        return downloader;
    }

    public static Localization getPreferredLocalization() {
        return localization;
    }

    public static ContentCountry getPreferredContentCountry() {
        return country;
    }
}
