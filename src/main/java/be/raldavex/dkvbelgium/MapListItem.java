/*
 * Holds one map location's address, contact and coordinate data as a serializable bean, and turns
 * its logo id into marker images for a Google Maps view. Text search goes through matchesText
 * against a prebuilt search string. Small logos are decoded from the app's assets, drawn inside a
 * MapListItemView frame and cached by logo id in two static maps that all instances share, one for
 * bitmaps and one for BitmapDescriptors. Big logos are decoded on every call and never cached. The
 * cluster marker follows the same path with the fixed id "cluster".
 */
package be.raldavex.dkvbelgium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MapListItem implements Serializable {

    /**
     * Static and transient, so the caches are shared across items and never serialized; keyed by
     * logo id and holding only small, framed bitmaps. Every access is guarded by the MapListItem
     * class lock.
     */
    private static final transient Map<String, Bitmap> bitmapCache = new HashMap<>();
    private static final transient Map<String, BitmapDescriptor> bitmapDescriptorCache = new HashMap<>();

    private String name;
    private String street;
    private String zip;
    private String city;
    private String phone;
    private String country;
    private Double latitude;
    private Double longitude;
    private String searchString;
    private String logoId;
    private String website;
    private String email;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCountry() {
        // Only a stored value equal to Belgique, ignoring case, is translated to the language
        // saved in preferences, which is read again on each call; for example DUTCH gives België
        // and an unlisted language gives Belgium. Any other country comes back unchanged.
        if ("Belgique".equalsIgnoreCase(country)) {
            final Language language = Language.fromLanguage(new DKVPreferences_(
                    DKVApplication.getInstance().getApplicationContext())
                    .language().get());
            switch (language) {
            case DUTCH: return "België";
            case FRENCH: return "Belgique";
            case GERMAN: return "Belgien";
            default: return "Belgium";
            }
        }
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getAddress1() {
        return getStreet();
    }

    public String getAddress2() {
        return getZip() + " " + getCity();
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    /**
     * Every whitespace-separated word of the lowercased text must occur as a substring of
     * searchString. For searchString "ghent central clinic" and text "Ghent Clin", the words ghent
     * and clin both occur, so it returns true. The loop checks all words with no early exit.
     */
    public boolean matchesText(String text) {
        // Without a search string, the item matches only text that Utils.isBlank accepts, so an
        // empty query still shows it.
        if (searchString == null) {
            return Utils.isBlank(text);
        }
        final String[] words = text.toLowerCase().split("\\s+");
        boolean result = true;
        for (String word : words) {
            result &= searchString.contains(word);
        }
        return result;
    }

    public String getLogoId() {
        return logoId;
    }

    public void setLogoId(String logoId) {
        this.logoId = logoId;
    }

    public Bitmap getLogoBitmap(final Context context, boolean big) {
        return getLogoBitmap(context, logoId, big);
    }

    public BitmapDescriptor getLogoBitmapDescriptor(final Context context, boolean big) {
        return getLogoBitmapDescriptor(context, logoId, big);
    }

    public static Bitmap getClusterBitmap(final Context context) {
        return getLogoBitmap(context, "cluster", false);
    }

    public static BitmapDescriptor getClusterBitmapDescriptor(final Context context) {
        return getLogoBitmapDescriptor(context, "cluster", false);
    }

    /**
     * Tries the cached small bitmap first, then the asset for logoId, then the default asset
     * 1.png. Big results are returned as decoded; small ones are framed and cached. Returns null
     * without touching the cache when context is null.
     */
    private static Bitmap getLogoBitmap(final Context context, String logoId, boolean big) {
        if (context == null) {
            return null;
        }
        if (!big) {
            // The lock covers only the cache read and the later write, not the decoding and
            // drawing between them.
            synchronized (MapListItem.class) {
                final Bitmap bitmap = bitmapCache.get(logoId);
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }

        Bitmap brandBitmap = null;
        // A blank logo id or the id 195 skips straight to the default icon; a missing asset is
        // logged and also falls through to it.
        if (!Utils.isBlank(logoId) && !logoId.equals("195")) {
            try (InputStream is = context.getResources().getAssets().open("hospital/" + (big ? "big/" : "") + logoId + ".png")) {
                brandBitmap = BitmapFactory.decodeStream(is);
            } catch (IOException ex) {
                Log.e("XXX", "unable to load hospital icon resource from assets", ex);
            }
        }
        if (brandBitmap == null) {
            // use default icon
            try (InputStream is = context.getResources().getAssets().open("hospital/" + (big ? "big/" : "") + "1.png")) {
                brandBitmap = BitmapFactory.decodeStream(is);
            } catch (IOException ex) {
                Log.e("XXX", "unable to load default hospital icon resource from assets", ex);
            }
        }

        // Big bitmaps are the raw decoded asset: not framed, not cached, and null if even the
        // default failed to load.
        if (big) {
            return brandBitmap;
        }

        final MapListItemView itemView = MapListItemView_.build(context);
        // Measured with UNSPECIFIED specs so the frame takes its natural size from its layout.
        // That size then sets the bitmap dimensions, and layout must run before draw for the
        // children to be placed.
        itemView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        itemView.imageView.setImageBitmap(brandBitmap);
        final Bitmap itemViewBitmap = Bitmap.createBitmap(itemView.getMeasuredWidth(), itemView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(itemViewBitmap);
        itemView.layout(0, 0, itemView.getMeasuredWidth(), itemView.getMeasuredHeight());
        itemView.draw(canvas);
        synchronized (MapListItem.class) {
            bitmapCache.put(logoId, itemViewBitmap);
        }
        return itemViewBitmap;
    }

    /**
     * Small descriptors are cached separately from the bitmaps, so a cached descriptor skips the
     * bitmap lookup entirely; big ones are rebuilt on every call.
     */
    private static BitmapDescriptor getLogoBitmapDescriptor(final Context context, String logoId, boolean big) {
        if (!big) {
            synchronized (MapListItem.class) {
                final BitmapDescriptor bitmapDescriptor = bitmapDescriptorCache.get(logoId);
                if (bitmapDescriptor != null) {
                    return bitmapDescriptor;
                }
            }
        }
        final BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(getLogoBitmap(context, logoId, big));
        if (!big) {
            synchronized (MapListItem.class) {
                bitmapDescriptorCache.put(logoId, bitmapDescriptor);
            }
        }
        return bitmapDescriptor;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
