/*
 * Shows one drawable while idle and another while recording, with the two resource ids read from
 * the RecorderButtonImageView XML attributes. While recording, an alpha animation pulses the
 * image; leaving that state stops the pulse and restores full opacity. All four constructors go
 * through init, which builds the animator that setRecording and setNotRecording use.
 */
package com.telberen.soundfx;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RecorderButtonImageView extends ImageView {
    /**
     * Drawable resource ids; 0 means the attribute was absent.
     */
    int notRecordingImageID;
    int recordingImageID;
    ObjectAnimator fadeAnim;
    int animationTimeMillis = 600;

    public RecorderButtonImageView(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public RecorderButtonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public RecorderButtonImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    public RecorderButtonImageView(Context context, AttributeSet attrs, int defStyleAttr,
                                   int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Attributes are read only when the view comes from XML; a view built in code keeps both ids
     * at 0 until the setters are used.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray typedArray;
        if (attrs != null) {
            typedArray = context.getTheme()
                    .obtainStyledAttributes(attrs, R.styleable.RecorderButtonImageView,
                            defStyleAttr, defStyleRes);
            try {
                notRecordingImageID = typedArray.getResourceId(
                        R.styleable.RecorderButtonImageView_notRecordingImage, 0);
                recordingImageID = typedArray.getResourceId(
                        R.styleable.RecorderButtonImageView_recordingImage, 0);
            } finally {
                // The TypedArray is recycled in finally so it is returned even if a lookup throws.
                typedArray.recycle();
            }
            if (notRecordingImageID != 0) {
                setImageResource(notRecordingImageID);
            }
        }
        // Alpha runs from 50 to 255 over 600 ms, then reverses without end, giving a fade in and
        // out.
        fadeAnim = ObjectAnimator.ofInt(this, "alpha", 50,255);
        fadeAnim.setDuration(animationTimeMillis);
        fadeAnim.setRepeatMode(ObjectAnimator.REVERSE);
        fadeAnim.setRepeatCount(ObjectAnimator.INFINITE);
    }

    /**
     * Changing an id does not redraw; it takes effect on the next setRecording or setNotRecording
     * call.
     */
    public void setNotRecordingImageID(int id) {
        notRecordingImageID = id;
    }

    public int getNotRecordingImageID() {
        return notRecordingImageID;
    }

    public void setRecordingImageID(int id) {
       recordingImageID = id;
    }

    public int getRecordingImageID() {
        return recordingImageID;
    }

    public void setRecording() {
        setImageResource(recordingImageID);
        fadeAnim.start();
    }

    public void setNotRecording() {
        // end jumps the animation to its final value and stops it; alpha is then forced to 255 so
        // the idle image is fully opaque.
        fadeAnim.end();
        setImageAlpha(255);
        setImageResource(notRecordingImageID);
    }

}
