/*
 * Reads metadata through Plugin when invoke() runs, with the mode deciding what the argument holds:
 * mode 0 a list of Uris, mode 1 one Uri, any other mode an Intent for handleIntent. An argument of
 * the wrong type fails with ClassCastException.
 */
package plugin;

import kotlin.jvm.functions.Function0;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Map;

public final class UriMapTask implements Function0 {
    public final int mode;
    public final Plugin plugin;
    public final Object argument;

    public UriMapTask(Plugin plugin, Parcelable parcelable, int i) {
        this.mode = i;
        this.plugin = plugin;
        this.argument = parcelable;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                Plugin plugin = this.plugin;
                Iterable<Uri> iterable = (ArrayList<Uri>) this.argument;

                ArrayList destination = new ArrayList();

                for (Uri uri : iterable) {
                    Map map = null;
                    // Failures and null maps are dropped one Uri at a time, so one unreadable Uri
                    // doesn't lose the others and the output can be shorter than the input.
                    try {
                        map = plugin.readMetadata(uri);
                    } catch (Exception e) {
                    }


                    if (map != null) {
                        destination.add(map);
                    }
                }

                return destination;
            case 1:
                // Unlike mode 0, an exception here reaches the caller.
                return this.plugin.readMetadata((Uri) this.argument);
            default:
                return this.plugin.handleIntent((Intent) this.argument);
        }
    }

    public UriMapTask(ArrayList list, Plugin plugin) {
        this.mode = 0;
        this.argument = list;
        this.plugin = plugin;
    }
}
