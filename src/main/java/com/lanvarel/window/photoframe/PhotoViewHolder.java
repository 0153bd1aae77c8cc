/*
 * Plain holder of public references to a rating bar, an image view and seven text views. It has no
 * behavior; callers fill and read the fields directly.
 */
package com.lanvarel.window.photoframe;

import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

public final class PhotoViewHolder
{
    public RatingBar ratingBar;
    public ImageView imageView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView countView;
    public TextView sizeView;
    public TextView locationView;
    public TextView dateView;
    public TextView cameraView;
}
