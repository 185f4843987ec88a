/*
 * Lists the selectable video filters, each with a name string resource, an icon drawable resource
 * and a premium flag. FilterFactory switches on these constants to build the renderer. RUNNY alone
 * has a bundled video asset, opened through openFilterAsset.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.dalderel.app.video.ResourceItem;

import java.io.IOException;

import video.shows.videoshow.video.R;

public enum VideoFilter implements ResourceItem {
    NORMAL(
            R.string.filter_normal,
            R.drawable.filter_normal
    ),
    /**
     * The three-argument form marks a filter as premium; INTENSE, BLOOP and CRIMZ are the only
     * ones set to true.
     */
    INTENSE(
            R.string.filter_intense,
            R.drawable.filter_intense,
            true
    ),
    BW(
            R.string.filter_bw,
            R.drawable.filter_bw
    ),
    LUMI(
            R.string.filter_lumi,
            R.drawable.filter_lumi
    ),
    CHAPLIN(
            R.string.filter_chaplin,
            R.drawable.filter_chaplin
    ),
    VHS(
            R.string.filter_vhs,
            R.drawable.filter_vhs
    ),
    DARKO(
            R.string.filter_darko,
            R.drawable.filter_darko
    ),
    WORNE(
            R.string.filter_worne,
            R.drawable.filter_worne
    ),
    RUNNY(
            R.string.filter_runny,
            R.drawable.filter_runny
    ),
    GRUNGE(
            R.string.filter_grunge,
            R.drawable.filter_grunge
    ),
    FILTER_1995(
            R.string.filter_1995,
            R.drawable.filter_1995
    ),
    BLOOP(
            R.string.filter_bloop,
            R.drawable.filter_bloop,
            true
    ),
    HUMID(
            R.string.filter_humid,
            R.drawable.filter_humid
    ),
    TUMBO(
            R.string.filter_tumbo,
            R.drawable.filter_tumbo
    ),
    CRIMZ(
            R.string.filter_crimz,
            R.drawable.filter_crimz,
            true
    ),
    PERCI(
            R.string.filter_perci,
            R.drawable.filter_perci
    ),
    SECURITY(
            R.string.filter_security,
            R.drawable.filter_security
    ),
    NADER(
            R.string.filter_nader,
            R.drawable.filter_nader
    ),
    THERMAL(
            R.string.filter_thermal,
            R.drawable.filter_thermal
    ),
    NIGHT_VIZ(
            R.string.filter_night_viz,
            R.drawable.filter_night_viz
    );

    private final int iconRes;
    private final int nameRes;
    private final boolean premium;

    /**
     * Constants given two arguments are not premium.
     */
    VideoFilter(int nameRes, int iconRes) {
        this(nameRes, iconRes, false);
    }

    VideoFilter(int nameRes, int iconRes, boolean premium) {
        this.nameRes = nameRes;
        this.iconRes = iconRes;
        this.premium = premium;
    }

    @Override
    public int getNameRes() {
        return nameRes;
    }

    @Override
    public int getIconRes() {
        return iconRes;
    }

    /**
     * equals on an enum is identity, so this matches this == RUNNY.
     */
    public boolean isRunny() {
        return RUNNY.equals(this);
    }

    /**
     * Only RUNNY gets a path, under the assets Filters folder. An IOException from openFd reaches
     * the caller.
     */
    public AssetFileDescriptor openFilterAsset(Context context) throws IOException {
        String filterPath = null;
        if (RUNNY.equals(this)) {
            filterPath = "Filters/broken.m4v";
        }

        return context.getAssets().openFd(filterPath);
    }

    public boolean isPremium() {
        return premium;
    }
}
