/*
 * Plays a looping, muted background video from a raw resource behind a still poster and a gradient
 * overlay, falling back to the poster whenever playback fails. The TextureView's surface callbacks
 * drive the player's life: a surface becoming available creates and asynchronously prepares a
 * MediaPlayer, and a destroyed surface releases it. resumeVideo and pauseVideo only record the
 * desired `visible` state and act on the player if it is prepared; the prepared callback honours
 * that state later. The poster stays shown until the first video frame renders, and the player is
 * cover-cropped to the view through a texture transform.
 */
package com.cysator.tinghua;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Children stack in insertion order, so the poster sits underneath, the transparent video texture
 * in the middle and the gradient scrim on top.
 */
final class LoginBackground extends FrameLayout implements TextureView.SurfaceTextureListener {
    private final ImageView poster;
    private final TextureView texture;
    private MediaPlayer player;
    private Surface surface;
    /**
     * `prepared` is true only between the prepared callback and the next release; `visible` is the
     * caller's wish to play and survives surface loss.
     */
    private boolean prepared, visible;

    LoginBackground(Context context) {
        super(context);
        poster = new ImageView(context);
        poster.setImageResource(R.drawable.login_background);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(poster, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        texture = new TextureView(context);
        texture.setOpaque(false);
        texture.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        texture.setSurfaceTextureListener(this);
        addView(texture, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        View scrim = new View(context);
        scrim.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x30233E33, 0x88233E33}));
        addView(scrim, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Records the wish first so that a player still preparing starts in its prepared callback; a
     * start that throws switches to the poster and tears the player down.
     */
    void resumeVideo() {
        visible = true;
        if (prepared && player != null) {
            try {
                player.start();
            } catch (IllegalStateException error) {
                poster.setVisibility(VISIBLE);
                texture.setVisibility(INVISIBLE);
                releaseVideo();
            }
        }
    }

    void pauseVideo() {
        visible = false;
        if (prepared && player != null) {
            try {
                if (player.isPlaying()) player.pause();
            } catch (IllegalStateException error) {
                poster.setVisibility(VISIBLE);
                texture.setVisibility(INVISIBLE);
                releaseVideo();
            }
        }
    }

    /**
     * Clears the listeners before releasing so the released player can deliver no further
     * callbacks to this view. It also resets `visible`, which callers that want to keep it must
     * restore.
     */
    void releaseVideo() {
        visible = false;
        prepared = false;
        MediaPlayer current = player;
        if (current != null) {
            player = null;
            current.setOnPreparedListener(null);
            current.setOnErrorListener(null);
            current.setOnInfoListener(null);
            current.release();
        }
        Surface value = surface;
        if (value != null) {
            value.release();
            surface = null;
        }
    }

    /**
     * A TextureView stretches the video to fill the view, so this scales the texture back to the
     * video's aspect ratio, enlarged until both sides cover the view, around the centre. For a
     * 1080x1920 view and 1920x1080 video, scale = max(0.5625, 1.778) = 1.778, giving 3413x1920, so
     * the matrix scales x by 3.16 and y by 1.0 and the sides are cut off.
     */
    private void crop() {
        if (player == null || !prepared) return;
        int width = texture.getWidth();
        int height = texture.getHeight();
        int videoWidth = player.getVideoWidth();
        int videoHeight = player.getVideoHeight();
        if (width <= 0 || height <= 0 || videoWidth <= 0 || videoHeight <= 0) return;
        float scale = Math.max(width / (float) videoWidth, height / (float) videoHeight);
        float renderedWidth = videoWidth * scale;
        float renderedHeight = videoHeight * scale;
        Matrix matrix = new Matrix();
        matrix.setScale(renderedWidth / width, renderedHeight / height, width / 2f, height / 2f);
        texture.setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture value, int width, int height) {
        surface = new Surface(value);
        MediaPlayer next = new MediaPlayer();
        player = next;
        next.setSurface(surface);
        next.setVolume(0f, 0f);
        next.setLooping(true);
        next.setOnPreparedListener(media -> {
            // Ignores a player this view no longer owns.
            if (media != player) return;
            prepared = true;
            crop();
            if (visible) media.start();
        });
        next.setOnInfoListener((media, what, extra) -> {
            // The poster is hidden only once a frame has actually been drawn, so there is no blank
            // gap while the video loads.
            if (media == player && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                poster.setVisibility(INVISIBLE);
            }
            return false;
        });
        next.setOnErrorListener((media, what, extra) -> {
            if (media == player) {
                poster.setVisibility(VISIBLE);
                texture.setVisibility(INVISIBLE);
                releaseVideo();
            }
            // Returning true marks the error as handled.
            return true;
        });
        // The descriptor is closed by try-with-resources once the data source is set; any failure
        // while opening or preparing falls back to the poster.
        try (AssetFileDescriptor descriptor = getResources().openRawResourceFd(R.raw.login_background)) {
            next.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            next.prepareAsync();
        } catch (Exception error) {
            poster.setVisibility(VISIBLE);
            texture.setVisibility(INVISIBLE);
            releaseVideo();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture value, int width, int height) {
        crop();
    }

    /**
     * Keeps the caller's visibility wish across the release so that a new surface resumes
     * playback. Returning true lets the TextureView release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture value) {
        boolean wasVisible = visible;
        releaseVideo();
        visible = wasVisible;
        poster.setVisibility(VISIBLE);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture value) {}
}
