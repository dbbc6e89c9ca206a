/*
 * Static helpers with no shared state. They render views into bitmaps, save a bitmap to the
 * external cache and send a share intent. They also format dates, durations, numbers and Base64,
 * compute MD5 hashes and success ratios, and start services depending on the Android version.
 * shareContent attaches shareImg.jpg from the external cache directory, the same directory
 * saveBitmap writes to, so an image is expected there first. Several methods read their context or
 * main activity from AnalyticsManager's instance.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.util.Base64;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.ConnectionResult;
import com.dravavia.dev.parions.juste.pronostics.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

public class ShareHelper {

    /**
     * No view here is attached to a window, so the code measures, lays out and draws the tree
     * itself. It fills in the screenshot, the optional round logo and the optional header text,
     * then renders the layout into a bitmap sized to its content.
     */
    public static Bitmap createShareImage(Context context, String message, Bitmap screenshotBitmap, String urlLogoImg) {
        //调用LayoutInflater, inflate返回容器View
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout lay = new RelativeLayout(context);

        View viewFinal = inflater.inflate(R.layout.layout_share_message, lay, true);

        TextView infoBottomText = viewFinal.findViewById(R.id.share_message_bottom);

        infoBottomText.setText(Html.fromHtml("<em>Téléchargez l'appli Pronostics foot! (Playstore)</em>"));

        ((ImageView) viewFinal.findViewById(R.id.share_message_screenshot)).setImageBitmap(screenshotBitmap);

        if(urlLogoImg != null) {
            ImageView image = viewFinal.findViewById(R.id.share_message_header_img);

                RequestBuilder<Bitmap> requestBuilder = Glide
                        .with(context)
                        .asBitmap()
                        .apply(new RequestOptions()
                            .transform(new CenterCrop(), new CircleCrop()));
                requestBuilder.load(urlLogoImg);
                // submit returns a future instead of loading into a view. CenterCrop then
                // CircleCrop make a 128 by 128 circle, and get() blocks this thread until the load
                // ends; on failure b stays null.
                FutureTarget<Bitmap> futureTarget = requestBuilder.submit(128,128);
                Bitmap b = null;
                try {
                  b = futureTarget.get();
                } catch (ExecutionException e) {
                  e.printStackTrace();
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
                // A copy is shown: clear hands the loaded bitmap back to Glide's pool for reuse.
                if(b != null) {
                    image.setImageBitmap(b.copy(b.getConfig(), false));
                }
                Glide.with(context).clear(futureTarget);
        }

        TextView textView = viewFinal.findViewById(R.id.share_message_header_text);
        textView.setTextColor(context.getResources().getColor(R.color.ColorPrimaryDark));

        // A null or empty message hides the header text with GONE, so it takes no space when
        // measured.
        if (message != null && !message.isEmpty()) {
            textView.setText(Html.fromHtml(message));
        } else {
            textView.setVisibility(View.GONE);
        }

        lay.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        // 以UNSPECIFIED测量，得到布局所需的完整尺寸
        lay.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        // layout() gives every child its bounds; without it the views keep zero size and draw
        // nothing.
        lay.layout(0, 0, lay.getMeasuredWidth(), lay.getMeasuredHeight());

        textView.setLayoutParams(new RelativeLayout.LayoutParams(lay.getMeasuredWidth(), lay.getMeasuredHeight()));

        // ARGB_8888 uses 4 bytes per pixel, so a 1080 by 1500 card needs 6,480,000 bytes.
        Bitmap bitmap = Bitmap.createBitmap(lay.getMeasuredWidth(), lay.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        lay.draw(canvas);
        return bitmap;
    }

    /**
     * Stacks views top to bottom at their current sizes. The width is the widest view, the height
     * is the sum of heights, and each piece is drawn at x = 0. Example: views of 100 by 50 and 80
     * by 30 give a 100 by 80 bitmap, with the second drawn at y = 50 beside a 20 pixel transparent
     * strip.
     */
    public static Bitmap stitchViews(List<View> views) {
        List<Bitmap> bitmaps = new ArrayList<>();
        int width = 0, maxHeight = 0;
        for (View v : views) {
            // createBitmap throws IllegalArgumentException for a zero width or height. Each view
            // must therefore already be laid out, and an empty list fails when the final bitmap is
            // created.
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            v.draw(c);
            if (width < v.getWidth()) {
                width = v.getWidth();
            }
            maxHeight += b.getHeight();
            bitmaps.add(b);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, maxHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int h = 0;
        for (int i = 0; i < bitmaps.size(); i++) {
            // h is the sum of all earlier heights, so each piece starts where the previous one
            // ended.
            if (i != 0) h += bitmaps.get(i - 1).getHeight();
            canvas.drawBitmap(bitmaps.get(i), 0, h, null);
        }
        return bitmap;
    }

    /**
     * Returns the fraction, from 0 to 1, of scored predictions judged good by result or by exact
     * score; unscored entries are skipped. Example: 4 scored entries with 3 good give 0.75. With
     * none scored, 0.0 / 0.0 yields NaN without throwing.
     */
    public static Double computeSuccessRate(SparseArray<Pronostic> pronostics){
        double countTotalPronosAvecScore = 0;
        double countBonProno = 0;

        Double tauxReussite = 0.0;

        for(int i=0; i<pronostics.size(); i++){
            Pronostic pronostic = pronostics.valueAt(i);
            if(pronostic.hasScore()){
                countTotalPronosAvecScore += 1;//le prono peut etre bon ou pas
                try {
                    // If a check throws, the entry stays in the total but is not counted as good.
                    if ( pronostic.isGoodPrediction() || pronostic.isGoodScorePrediction()) {
                        countBonProno += 1;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        try {
            tauxReussite = countBonProno / countTotalPronosAvecScore;
        }catch(Exception e){
            tauxReussite = 0.0;
        }
        return tauxReussite;
    }

    /**
     * Returns the MD5 of ANDROID_ID as 32 upper-case hex digits. Any exception, such as a missing
     * context in AnalyticsManager's instance, is printed and an empty string is returned.
     */
    public static String getDeviceIdHash(){
        String deviceId = "";
        try{
            deviceId = md5(Settings.Secure.getString(AnalyticsManager.getInstance().context.getContentResolver(), Settings.Secure.ANDROID_ID)).toUpperCase();
        }catch(Exception e){
            e.printStackTrace();
        }
        return deviceId;
    }

    /**
     * Shows hours and minutes, and shows seconds only when both are zero. Example: 3725 gives 1, 2
     * and 5, built as "1 heures, 2 minutes " and trimmed to "1 heures, 2 minutes". 3600 trims to
     * "1 heures," and the regex drops the comma. 45 gives "45 secondes", and 0 or a negative count
     * gives an empty string.
     */
    public static String formatDuration(int dureeSeconde){
        int hours = dureeSeconde / 3600;
        int minutes = (dureeSeconde % 3600) / 60;
        int seconds = dureeSeconde % 60;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) sb.append(hours).append(" heures, ");
        if (minutes > 0) sb.append(minutes).append(" minutes ");
        if (seconds > 0 && hours ==0 && minutes ==0) sb.append(seconds).append(" secondes ");
        return sb.toString().trim().replaceAll(",$", "");
    }

    /**
     * Grouping and decimal separators follow the default locale; for example, 1234.5 gives
     * 1,234.50 under English.
     */
    public static String formatDecimal(Double valeur) {
        return String.format("%,.2f", valeur);
    }

    public static String decodeBase64(String message) {
        // Malformed input throws IllegalArgumentException, which is not
        // caught here.
        byte[] decodedBytes = Base64.decode(message, Base64.DEFAULT);
        try {
            return new String(decodedBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A new formatter on each call means no SimpleDateFormat, which is not thread-safe, is shared.
     * Output uses the default time zone.
     */
    public static String formatTime(Date date){
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(date);
    }

    /**
     * Copies each field into a new HalfTimePronostic. Object-typed fields end up referenced by
     * both objects, and fields not listed keep their initial values.
     */
    public static HalfTimePronostic copyPronostic(MatchData matchExtern){
        HalfTimePronostic matchPourParcours = new HalfTimePronostic();
        matchPourParcours.id = matchExtern.id;
        matchPourParcours.date = matchExtern.date;
        matchPourParcours.pronostic = matchExtern.pronostic;
        matchPourParcours.status = matchExtern.status;
        matchPourParcours.scoreText = matchExtern.scoreText;
        matchPourParcours.halfTimeScore = matchExtern.halfTimeScore;
        matchPourParcours.team1 = matchExtern.team1;
        matchPourParcours.team2 = matchExtern.team2;
        matchPourParcours.flags = matchExtern.flags;
        matchPourParcours.odds = matchExtern.odds;
        matchPourParcours.competition = matchExtern.competition;
        matchPourParcours.stage = matchExtern.stage;
        matchPourParcours.extraTimeScore = matchExtern.extraTimeScore;
        matchPourParcours.penaltyScore = matchExtern.penaltyScore;
        return matchPourParcours;
    }

    /**
     * From API 26, when AnalyticsManager has no main activity, the service is started in the
     * foreground, and Android then expects it to call startForeground promptly; otherwise
     * startService is used. Any exception, such as a refused background start, is printed and
     * dropped.
     */
    public static void startServiceCompat(Context context, Intent intentService) {
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AnalyticsManager.getInstance().mainActivity == null) {
                ContextCompat.startForegroundService(context, intentService);
            }else{
                context.startService(intentService);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    //displays the dialog allowing to choose the share provider, then the sharing process is handled by that provider
    //sert à partager un message, une image
    public static void shareContent(Context context, String message, String titre) {
        // getUriForFile throws unless the authority matches a FileProvider declared in the
        // manifest whose paths cover the external cache. That failure, a null external cache dir
        // and any later error all reach the catch and show the same message.
        try{
            Uri imageUri = FileProvider.getUriForFile(context, "com.example.pronostics.fileprovider",
                    new File(context.getExternalCacheDir().getAbsolutePath() + "/shareImg.jpg"));
            Intent shareIntent  = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // The HTML message is reduced to plain text and sent both as sms_body and as
            // EXTRA_TEXT.
            shareIntent.putExtra("sms_body", Html.fromHtml(message).toString());
            shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message).toString());
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            PackageManager packageManager = context.getPackageManager();
            // resolveActivity confirms that some app accepts the intent before the chooser is
            // shown.
            if (shareIntent.resolveActivity(packageManager) != null) {
                context.startActivity(Intent.createChooser(shareIntent, "Partager avec :"));
            } else {
                AnalyticsManager.getInstance().showMessage("Impossible de partager cette information à partir de votre terminal mobile.", 1);
            }
        } catch (Exception e) {
            AnalyticsManager.getInstance().showMessage("Impossible de partager cette information à partir de votre terminal mobile.", 1);
            e.printStackTrace();
        }


    }

    /**
     * Requires the fragment to be attached, since getActivity() and getContext() are dereferenced.
     * The keyboard is hidden for the view focused in the host activity; if no view has focus,
     * nothing happens.
     */
    public static void hideKeyboard(androidx.fragment.app.DialogFragment activite) {
        View view = activite.getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activite.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Only ConnectionResult.SUCCESS gives true; missing, disabled or outdated services give false.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        boolean available = false;
        if(com.google.android.gms.common.GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) available = true;
        return available;
    }

    /**
     * Writes bitmapFinal as PNG to the external cache under filename, creating the directory if
     * needed and overwriting any existing file. A null cache dir shows an error and returns false;
     * a write failure is printed and returns false.
     */
    public static boolean saveBitmap(Context context, Bitmap bitmapFinal, String filename) {
        File path = null;
        try {
            path = new File(context.getExternalCacheDir().getAbsolutePath()+"/");
            if (!path.exists()) path.mkdirs();
        }catch(Exception e){
            AnalyticsManager.getInstance().showError("Impossible de récupérer le chemin vers le cache");
            return false;
        }

        File f = new File(path, filename);
        try {
            FileOutputStream out = new FileOutputStream(f);
            // PNG is lossless, so the quality value 90 is ignored.
            bitmapFinal.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Base64.DEFAULT breaks lines at 76 characters and ends the output with a newline. A null
     * message throws NullPointerException, which is not caught.
     */
    public static String encodeBase64(String message) {
        String base64 = null;
        try {
            base64 = Base64.encodeToString(message.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return base64;
    }

    public static String formatLongDate(Date dateARetro){
        // Day and month names in the default locale. Only the first letter is
        // capitalised.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE d MMMM yyyy");
        String datestring =  sdf.format(dateARetro);
        return datestring.substring(0, 1).toUpperCase() + datestring.substring(1);
    }

    public static String formatShortDateTime(Date dateARetro){
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm");
        return sdf.format(dateARetro);
    }

    /**
     * Parses yyyy-MM-dd HH:mm:ss as local time in the default zone, then adds the zone's raw
     * offset, which leaves out daylight saving. Example: with a raw offset of +1 hour the instant
     * moves forward 3,600,000 ms, and with offset 0 it is unchanged. Unparseable text gives null.
     */
    public static Date parseDate(String str_date){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = sdf.parse(str_date);

            TimeZone timeZone = TimeZone.getDefault();

            long timezoned = date.getTime() + timeZone.getRawOffset();

            return new Date(timezoned);

        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the lower-case, 32-digit hex MD5 of s, using the platform default charset. A null s
     * throws, and a missing MD5 algorithm returns an empty string.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF maps a signed byte to 0..255, so -1 becomes ff rather than
                // ffffffff. The loop then pads 0x0a from a to 0a.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns midnight of that day in the default zone. Clearing MILLISECOND too lets two
     * truncated dates from the same day compare equal.
     */
    public static Date truncateToDay(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
