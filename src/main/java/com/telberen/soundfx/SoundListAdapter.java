package com.telberen.soundfx;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;

/**
 * Adapter over MediaStore audio rows. It also listens for playback completion so it can hide the
 * stop icon of the row that was last shown as playing.
 */
public class SoundListAdapter extends RecyclerView.Adapter<SoundListAdapter.ViewHolder>
        implements  CursorInterface, MediaPlayer.OnCompletionListener {

    /**
     * The stop icon of the row last marked as playing. At most one row shows it at a time; a soft
     * reference lets a recycled or discarded view be collected.
     */
    private SoftReference<ImageView> currentlyPlayingStopImage;

    // Used to show which sound is currently selected
    private SoftReference<ImageView> currentlySelectedImageView;

    // Cursor over the sounds on external storage
    private Cursor cursor;

    // Helps load the cursor in the background
    private LoadSoundsCursorAsync loadSoundsCursorAsync;

    // View displayed when this list is empty
    private final View emptyView;

    // The context calling this class
    private final Context context;

    // Binds us to the play sound service
    private PlaySoundService.PlaySoundBinder soundBinder;

    // Alerts us when a completion event occurs
    private final MediaPlayer.OnCompletionListener completionListener = this;

    // Used to connect to the play sound service
    private final ServiceConnection binderServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            soundBinder = (PlaySoundService.PlaySoundBinder) service;
            soundBinder.registerSoundFinishedListener(completionListener);
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            bound = false;
        }
    };

    // Whether we have a connection we can use
    private boolean bound = false;

    /**
     * Stays null when the context is not an Activity. It is handed to the permission checks in
     * both background loaders.
     */
    Activity parent;

    public SoundListAdapter(Context ctx, View emptyView) {
        this.context = ctx;
        if(ctx instanceof Activity) {
            parent = (Activity) ctx;
        }
        this.emptyView = emptyView;
        // The cursor loads asynchronously, so the list starts empty and is refreshed by
        // notifyDataSetChanged when the load finishes.
        updateCursor();

        // Creates and binds our connection to the PlaySoundService
        Intent intent = new Intent(ctx, PlaySoundService.class);
        ctx.bindService(intent, binderServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void getBinder() {
    }

    @Override
    public void updateCursor() {

        if(loadSoundsCursorAsync != null) {
            // Only the newest load may call notifyDataSetChanged; a cancelled task closes its
            // cursor in onCancelled instead.
            loadSoundsCursorAsync.cancel(true);
        }

        loadSoundsCursorAsync = new LoadSoundsCursorAsync(null);
        loadSoundsCursorAsync.execute();
    }

    @Override
    public void updateCursorWithQuery(String queryText) {

        if(loadSoundsCursorAsync != null) {
            loadSoundsCursorAsync.cancel(true);
        }

        loadSoundsCursorAsync = new LoadSoundsCursorAsync(queryText);
        loadSoundsCursorAsync.execute();
    }

    private void closeCursor() {
        if(cursor != null) {
            cursor.close();
        }
        cursor = null;
    }

    private void closeServiceConnection() {
        if(bound) {
            // The service is stopped before unbinding, while soundBinder is still usable. bound is
            // cleared afterwards so a second close() does nothing.
            soundBinder.stopSoundService();
            context.unbindService(binderServiceConnection);
            bound = false;
        }
    }

    // This should be called to clean up this class
    public void close() {
        if(loadSoundsCursorAsync != null) {
            // a load still running closes its cursor when it ends
            loadSoundsCursorAsync.cancel(true);
        }
        closeCursor();
        closeServiceConnection();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.cardview_list_item, viewGroup, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        if(cursor != null) {

            // The query passes a null projection, so every MediaStore audio column is available by
            // name here.
            cursor.moveToPosition(position);

            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            long length = cursor.getLong(cursor.getColumnIndex("duration"));
            long albumId = cursor.getLong(cursor.getColumnIndex("album_id"));

            // Display name, then duration and file size
            viewHolder.updateView(id, title, length, albumId,
                    cursor.getString(cursor.getColumnIndex("_display_name")) + "\n\n"
                            + convertMillisToString(length) + ", "
                            + convertBytesToString(cursor.getLong(cursor.getColumnIndex("_size"))));
        }
    }

    private class LoadSoundsCursorAsync extends AsyncTask<Void, Void, Cursor> {

        final String query;

        public LoadSoundsCursorAsync(String queryText) {

            this.query = queryText;
        }

        @Override
        protected Cursor doInBackground(Void... params) {

            // Without read permission no cursor is loaded and the list's cursor is left as it
            // was; getItemCount shows the empty view when it is null.
            if (PermissionsUtils.hasReadExternalStoragePermission(parent)) {
                String selection = null;
                String[] selectionArgs = null;
                if (query != null) {
                    // The query text is matched case-insensitively as a substring against nine
                    // columns. Each "?" needs its own argument, so the placeholder count and the
                    // selectionArgs length must stay equal. A "%" or "_" typed by the user also
                    // acts as a LIKE wildcard.
                    selection = "upper(_id) LIKE ? OR " +
                            "upper(title) LIKE ? OR " +
                            "upper(duration) LIKE ? OR " +
                            "upper(_display_name) LIKE ? OR " +
                            "upper(album) LIKE ? OR " +
                            "upper(artist) LIKE ? OR " +
                            "upper(composer) LIKE ? OR " +
                            "upper(track) LIKE ? OR " +
                            "upper(year) LIKE ?";
                    selectionArgs = new String[]{
                            "%" + query.toUpperCase() + "%",
                            "%" + query.toUpperCase() + "%",
                            "%" + query.toUpperCase() + "%",
                            "%" + query.toUpperCase() + "%",
                            "%" + query.toUpperCase() + "%",
                            "%" + query.toUpperCase() + "%",
                            "%" + query.toUpperCase() + "%",
                            "%" + query.toUpperCase() + "%",
                            "%" + query.toUpperCase() + "%"
                    };
                }
                ContentResolver contentResolver = context.getContentResolver();
                Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // The list keeps binding from its cursor until onPostExecute hands it this one.
                return contentResolver.query(
                        uri,
                        null,
                        selection,
                        selectionArgs,
                        null);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Cursor newCursor) {

            if(!isCancelled()) {
                if(newCursor != null) {
                    // The previous cursor is released before the field is replaced.
                    closeCursor();
                    cursor = newCursor;
                }
                notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled(Cursor newCursor) {
            // A newer load or close() replaced this one, so its cursor is never shown.
            if(newCursor != null) {
                newCursor.close();
            }
        }
    }

    // Converts a long received as bytes from the MediaStore and returns a string
    // representing to bytes in terms of kb, mb, or gb
    private String convertBytesToString(double value) {

        StringBuilder sb = new StringBuilder();

        float intermediateValue;

        // Bytes are shown unscaled, e.g. 512 gives "512.0bytes" because value is a double. Larger
        // sizes use 1024-based units rounded to two decimals, e.g. 1536 gives "1.5kb".
        if(value < 1024) {

            sb.append(value).append("bytes");
        }
        else if(value < 1048576) {

            intermediateValue = (float)value/1024;

            intermediateValue = Math.round(intermediateValue*100f)/100f;

            sb.append(intermediateValue).append("kb");

        }
        else if(value < 1073741824) {

            intermediateValue = (float)value/1048576;

            intermediateValue = Math.round(intermediateValue*100f)/100f;

            sb.append(intermediateValue).append("mb");

        }
        else {

            intermediateValue = (float)value/1073741824;

            intermediateValue = Math.round(intermediateValue*100f)/100f;

            sb.append(intermediateValue).append("gb");
        }


        return sb.toString();
    }

    // Converts a long received from MediaStore representing a
    // duration of time in milliseconds into a string that represents that in terms hours, minutes,
    // and seconds
    private String convertMillisToString(long length) {

        String returnString;

        if(length <= 0) {
            returnString = "0 sec";
        }
        else {

            float intermediateLength;

            StringBuilder sb = new StringBuilder();

            // Seconds keep two decimals; minutes and hours use integer division. For example,
            // 3725500 ms gives sec 5.5, min 62 % 60 = 2 and hrs 1, so "1hrs 2min 5.5sec". Whole
            // days are dropped by % 24. When hrs is 0 the result starts with a space, e.g. "
            // 2min".
            intermediateLength = length/1000f;
            intermediateLength = intermediateLength%60;
            float sec = Math.round(intermediateLength * 100f) / 100f;
            intermediateLength = length/60000;
            intermediateLength = intermediateLength%60;
            int min = (int) intermediateLength;
            intermediateLength = length/3600000;
            intermediateLength = intermediateLength%24;
            int hrs = (int) intermediateLength;

            if(hrs > 0) {
                sb.append(hrs).append("hrs");
            }
            if(min > 0) {
                sb.append(" ").append(min).append("min");
            }
            if(sec > 0) {
                sb.append(" ").append(sec).append("sec");
            }

            returnString = sb.toString();
        }

        return returnString;
    }

    @Override
    public int getItemCount() {

        int returnCount = 0;

        // This has a side effect: every count query also shows or hides emptyView, so the empty
        // view follows the cursor state without a separate call.
        if(cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {

            emptyView.setVisibility(View.GONE);
            returnCount = cursor.getCount();
        }
        else {

            emptyView.setVisibility(View.VISIBLE);
        }


        return returnCount;
    }

    // Holds everything together for our View
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        // Displays the current sound's title and other data
        private final TextView titleTextView;

        // Sets the images associated with this view
        private final ImageView artImageView;

        // Used to show if this sound is currently playing
        private final ImageView stopImageView;

        // Used to show if this is the currently selected sound
        private final ImageView selectedImageView;

        /**
         * This shadows the adapter's Activity field. Inside ViewHolder, parent is the row's item
         * view.
         */
        private final View parent;

        // The ID associated with this view's sound
        private long songId;

        // The title for this view's sound
        private String title;

        // How long this sound is in millisecond
        private long length;

        /**
         * The album id is also the key compared with artImageView's tag, which records which art
         * is already shown.
         */
        private long albumArtId;

        private LoadAlbumArtAsync loadAlbumArtAsync;

        public ViewHolder(View itemView) {
            super(itemView);
            parent = itemView;

            titleTextView = (TextView) itemView.findViewById(R.id.title_textview);
            artImageView = (ImageView) itemView.findViewById(R.id.art_imageview);
            stopImageView = (ImageView) itemView.findViewById(R.id.stop_image);
            stopImageView.setVisibility(View.INVISIBLE);
            selectedImageView = (ImageView) itemView.findViewById(R.id.selected_image);
            selectedImageView.setVisibility(View.INVISIBLE);

            itemView.setOnClickListener(this);
        }

        // This one connects our data to our view
        public void updateView(long songId, String title, long length, long albumId, String info) {

            this.songId = songId;
            this.title = title;
            this.length = length;
            this.albumArtId = albumId;

            // The selected sound comes from preferences and is -1 when nothing has been chosen.
            // Holders are recycled, so the indicator is recomputed on every bind.
            long currentSoundId = getCurrentSoundId();

            if(currentSoundId == songId) {

                makeThisCurrentlySelected();
            }
            else {

                makeThisNotSelected();
            }

            // Making it so that the stop image will only be visible if we are playing AND
            // the currently playing sound matches this view
            if(soundBinder != null && soundBinder.getCurrentlyPlayingSoundId() == this.songId) {

                makeStopImageVisible();

            } else {

                makeStopImageInvisible();
            }

            titleTextView.setText(info);

            Object imageViewTag = artImageView.getTag();

            // Art is reloaded only when the view does not already show this album and no task for
            // this album is in flight. This avoids restarting a load on every rebind.
            if ((imageViewTag == null || this.albumArtId != (Long) imageViewTag) &&
                    (loadAlbumArtAsync == null || loadAlbumArtAsync.imageId != albumArtId)) {

                // Clearing the bitmap keeps a recycled holder from showing the previous row's art
                // while the new art loads.
                artImageView.setImageBitmap(null);

                if(loadAlbumArtAsync != null) {
                    loadAlbumArtAsync.cancel(true);
                }

                loadAlbumArtAsync = new LoadAlbumArtAsync(artImageView, titleTextView, this.albumArtId);
                loadAlbumArtAsync.execute();
            }
        }

        @Override
        public void onClick(View v) {

            // The stored selection is written before playback is requested; the play call itself
            // carries only this row's length.
            updateSoundId(songId, title, albumArtId);

            makeThisCurrentlySelected();

            // Until the service connects there is nothing to preview through
            if(soundBinder == null) {
                return;
            }

            // Are we already playing this sound?
            if(soundBinder.isSoundPlaying() && soundBinder.getCurrentlyPlayingSoundId() == songId) {

                // Animate what happens when selecting a currently playing sound
                flipAnimateView(parent, 0, 360);
                makeStopImageInvisible();
                soundBinder.stopSound();
            }
            else{

                // Animate what happens when we select a newly clicked sound
                flipAnimateView(parent, 360, 0);
                makeStopImageVisible();

                soundBinder.playSoundSnippet(-1L, length, -1, -1);
            }
        }

        // Helper method
        // Makes the selected image view visible for this view and makes it invisible
        // for a previously selected view
        private void makeThisCurrentlySelected(){

            if(currentlySelectedImageView != null) {

                ImageView previousView = currentlySelectedImageView.get();
                if (previousView != null) {
                    previousView.setVisibility(View.INVISIBLE);
                }
            }

            // Only one row shows the selected indicator. The previously selected row's indicator
            // is hidden first, if that view still exists.
            currentlySelectedImageView = new SoftReference<>(selectedImageView);
            selectedImageView.setVisibility(View.VISIBLE);
        }

        // Helper method
        // Hides the selected image for this view
        private void makeThisNotSelected() {
            selectedImageView.setVisibility(View.INVISIBLE);
        }

        // Helper method
        // Will make the stop image visible for this view and invisible for any previous
        private void makeStopImageVisible() {

            if(currentlyPlayingStopImage != null) {

                ImageView previousView = currentlyPlayingStopImage.get();
                if(previousView != null) {
                    previousView.setVisibility(View.INVISIBLE);
                }
            }

            currentlyPlayingStopImage = new SoftReference<>(stopImageView);
            stopImageView.setVisibility(View.VISIBLE);
        }

        // Helper method
        // Makes the stop image invisible
        private void makeStopImageInvisible() {
            stopImageView.setVisibility(View.INVISIBLE);
        }
    }

    // Fetches the corresponding album art for the sound associated with the ViewHolder
    private class LoadAlbumArtAsync extends AsyncTask<Void, Void, Drawable> {

        /**
         * Public so ViewHolder can tell whether the in-flight task is for the same album. It stays
         * 0 when the constructor rejects the arguments.
         */
        public long imageId;
        private SoftReference<ImageView> imageViewReference;
        private SoftReference<TextView> titleTextView;

        private final int alpha = 255;
        /**
         * The default text colour is kept when no art bitmap is decoded, including when the
         * default background drawable is returned.
         */
        private int red = 255;
        private int green = 40;
        private int blue = 129;

        public LoadAlbumArtAsync(ImageView imageView, TextView titleText, long imageId) {

            // With a null view or a non-positive id both references stay null. doInBackground then
            // returns null, and onPostExecute changes neither image nor text.
            if(imageView != null && imageId > 0) {
                this.imageId = imageId;
                this.imageViewReference = new SoftReference<>(imageView);
                this.titleTextView = new SoftReference<>(titleText);
            }

        }

        @Override
        protected Drawable doInBackground(Void... params) {

            if (PermissionsUtils.hasReadExternalStoragePermission(parent) && imageViewReference != null && imageId > 0) {
                ContentResolver contentResolver = context.getContentResolver();
                Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

                String[] projection = {MediaStore.Audio.Albums._ID,
                        MediaStore.Audio.Albums.ALBUM_ART};

                Cursor cursor = contentResolver.query(
                        uri,
                        projection,
                        MediaStore.Audio.Albums._ID + "=?",
                        new String[]{String.valueOf(imageId)},
                        null);

                if(isCancelled()) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return null;
                }

                String imageFilePath = null;
                if (cursor != null && cursor.moveToFirst()) {

                    imageFilePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                }

                if (cursor != null) {
                    cursor.close();
                }

                if(isCancelled()) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return null;
                }

                Uri artUri = null;
                // The path is checked for the literal text "null" as well as for a null or empty
                // value.
                if (imageFilePath != null && imageFilePath.length() > 0 && !imageFilePath.equals("null")) {
                    File imageFile = new File(imageFilePath);
                    artUri = Uri.fromFile(imageFile);
                }

                if (artUri == null) {
                    return getDefaultArt();
                }

                // Trying to create a bitmap
                Bitmap imageBitmap;

                try {

                    imageBitmap = MediaStore.Images.Media.getBitmap(contentResolver, artUri);

                    if (imageBitmap != null) {

                        getTextViewColors(imageBitmap);

                        return new BitmapDrawable(context.getResources(), imageBitmap);
                    }
                } catch (IOException ex) {
                }

                // Art that can't be read or decoded shows the default background too
                return getDefaultArt();
            }

            return null;
        }

        private Drawable getDefaultArt() {
            // Context.getDrawable(int) exists only from API 21; older versions go through
            // Resources.
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ?
                    context.getDrawable(R.drawable.default_list_background) :
                    context.getResources().getDrawable(R.drawable.default_list_background);
        }

        private void getTextViewColors(Bitmap bitmap) {

            // Minimum saturation a sample needs to count toward the average
            float minSaturation = .3f;

            // Minimum alpha value to use when attempting to read background color
            int minAlpha = 127;

            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            // A pixel is read every sampleSize steps in each direction. For a 200x100 bitmap with
            // sampleSize 4 that gives 50 x 25 = 1250 samples, read every 4 pixels.
            int sampleSize = 10;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                sampleSize = 4;
            }

            // How many samples we need to get
            // Art smaller than sampleSize still gets one sample in that direction
            long xSamples = Math.max(1, bitmapWidth / sampleSize);
            long ySamples = Math.max(1, bitmapHeight / sampleSize);

            long sampleSizeTotal = xSamples * ySamples;

            // For averaging
            float[] hsvSampleTotals = {0f, 0f, 0f};

            int i = 0;
            int j = 0;
            int sample = 0;
            float[] hsv = new float[3];
            while (i < bitmapWidth) {

                j = 0;

                while (j < bitmapHeight) {

                    sample = bitmap.getPixel(i, j);
                    Color.colorToHSV(sample, hsv);

                    // Only opaque enough, saturated samples add to the totals, but the average
                    // still divides by all samples. Greyish art therefore pulls hue and value
                    // toward zero.
                    if (Color.alpha(sample) > minAlpha && hsv[1] >= minSaturation) {

                        hsvSampleTotals[0] += hsv[0];
                        hsvSampleTotals[2] += hsv[2];
                    }

                    j += bitmapHeight / ySamples;
                }

                i += bitmapWidth / xSamples;
            }

            // Use our averages for h and v, and a high number for s
            float[] hsvSamplesAverage = {hsvSampleTotals[0] / sampleSizeTotal, 0.95f, hsvSampleTotals[2] / sampleSizeTotal};

            // Trying to find a color that matches the color in the image and is easy to read
            float hue = hsvSamplesAverage[0] + 180;

            if (hue > 360) {

                hue = hue - 360;
            }

            // Maps value v to 0.5 - (v - 0.5) / 3. That inverts brightness into the range 0.333 to
            // 0.667; for example, v = 0.9 gives about 0.367.
            float val = hsvSamplesAverage[2] - .5f;
            val = val / 3;
            val = .5f - val;

            hsvSamplesAverage[0] = hue;
            hsvSamplesAverage[2] = val;

            int color = Color.HSVToColor(hsvSamplesAverage);

            red = Color.red(color);
            green = Color.green(color);
            blue = Color.blue(color);
        }

        @Override
        protected void onPostExecute(Drawable imageDrawable) {

            if(!isCancelled()){

                if(imageViewReference != null) {

                    ImageView imageView = imageViewReference.get();
                    if (imageView != null && imageDrawable != null) {
                        imageView.setImageDrawable(imageDrawable);
                        // The tag is set only after a drawable is shown. A load that returns none
                        // leaves it unset, so the next bind retries.
                        imageView.setTag(this.imageId);
                    }
                }

                if(titleTextView != null) {

                    TextView textView = titleTextView.get();

                    if (textView != null) {

                        textView.setTextColor(Color.argb(alpha, red, green, blue));

                        Typeface customFont = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");

                        textView.setTypeface(customFont);
                    }
                }
            }
        }
    }

    //////////////////////////////////////////////////
    // ONLY METHODS BELOW THIS POINT                //
    //////////////////////////////////////////////////

    // Returns the id of the sound that was last played
    private long getCurrentSoundId() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        return prefs.getLong("sound_fx_key", -1);
    }

    // Updates the preference data for which sound we will play after a certain event
    private void updateSoundId(long soundId, String soundTitle, long artId) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong("sound_fx_key", soundId);
        editor.putString("sound_fx_title_key", soundTitle);
        editor.putLong("sound_fx_art_key", artId);
        editor.apply();
    }

    // Animates a flip of the given list item view
    private void flipAnimateView(View v, int start, int end) {

        final float centerX = v.getWidth() / 2.0f;
        final float centerY = v.getHeight() / 2.0f;
        FlipAnimation rotation = new FlipAnimation(start, end, centerX, centerY);
        rotation.setDuration(250);
        // Keeps the row at its end rotation after the 250 ms animation.
        rotation.setFillAfter(true);
        rotation.setInterpolator(new DecelerateInterpolator(1.25f));
        v.setAnimation(rotation);
        v.startAnimation(rotation);

    }

    // We don't use the parameter here, we always stop when the sound is completed
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        // The stop icon of the last row marked as playing is hidden, whichever sound finished.
        if(currentlyPlayingStopImage != null) {
            ImageView view = currentlyPlayingStopImage.get();
            if(view != null) {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }
}
