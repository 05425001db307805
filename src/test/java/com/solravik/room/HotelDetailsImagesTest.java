/*
 * Checks a hotel's picture screens: the thumbnail grid opened from the rooms screen, and the
 * full-size gallery opened from a tapped thumbnail. It covers their captions and position text,
 * the release of bitmaps when the screens are destroyed, and the cases with no picture data.
 * Pictures arrive after setup, so checks poll with TestSupport.waitFor and let frames pass through
 * frame() until the expected bitmap sizes show. The width and height helpers return -1 for any
 * drawable that is not a BitmapDrawable, so a placeholder never matches a real size.
 */
package com.solravik.room;

import static com.solravik.room.HotelDetailsRoomsTest.follow;
import static com.solravik.room.HotelDetailsRoomsTest.frame;
import static com.solravik.room.HotelDetailsRoomsTest.openFromList;
import static com.solravik.room.HotelDetailsRoomsTest.showRooms;
import static com.solravik.room.HotelDetailsRoomsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


/** The image grid and the image gallery, opened from the rooms screen. */
@RunWith(RobolectricTestRunner.class)
public class HotelDetailsImagesTest extends WithBackend {

    @Test
    public void gridOfThumbnailsOpensTheGalleryAtTheTappedPicture() {
        HotelDetailsRoomsActivity rooms = showRooms(openFromList("1001"));
        rooms.findViewById(R.id.hotel_images).performClick();
        Intent open = shadowOf(rooms).getNextStartedActivity();
        assertEquals(HotelDetailsImagesActivity.class.getName(), open.getComponent().getClassName());
        // The grid's controller is kept so the grid can be destroyed at the end, after the
        // gallery.
        ActivityController<HotelDetailsImagesActivity> shownGrid = Robolectric.buildActivity(HotelDetailsImagesActivity.class, open).setup();
        HotelDetailsImagesActivity images = shownGrid.get();
        GridView grid = images.findViewById(R.id.hotel_image_gridview);
        TestSupport.waitFor(() -> grid.getAdapter() != null);
        // Five pictures here also give the "/5" in the gallery's position text.
        assertEquals(5, grid.getAdapter().getCount());
        assertEquals(View.GONE, images.findViewById(R.id.no_images_tv).getVisibility());
        // thumbnails ("_s") are 80 x 60 pictures from the server
        TestSupport.waitFor(() -> frame() && grid.getChildCount() > 2
                && width(((ImageView) grid.getChildAt(2)).getDrawable()) == 80
                && height(((ImageView) grid.getChildAt(2)).getDrawable()) == 60);

        // Tapping zero-based position 2 is expected to open the gallery at the third picture, so
        // the position text reads 2 + 1 = "3/5".
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent show = shadowOf(images).getNextStartedActivity();
        assertEquals(HotelNormalImagesActivity.class.getName(), show.getComponent().getClassName());
        ActivityController<HotelNormalImagesActivity> shown = Robolectric.buildActivity(HotelNormalImagesActivity.class, show).setup();
        HotelNormalImagesActivity gallery = shown.get();
        Gallery pictures = gallery.findViewById(R.id.hotel_normal_images);
        TestSupport.waitFor(() -> frame() && "3/5".equals(text(gallery.findViewById(R.id.image_position))));
        assertEquals("如家快捷酒店(王府井店)", text(gallery.findViewById(R.id.hotel_name)));
        assertEquals("大堂", text(gallery.findViewById(R.id.image_title)));
        // Full-size pictures are expected to be 320 pixels wide, which tells them apart from the
        // 80-wide thumbnails.
        TestSupport.waitFor(() -> frame() && pictures.getSelectedView() != null
                && width(((ImageView) pictures.getSelectedView().findViewById(R.id.normal_image)).getDrawable()) == 320);

        pictures.setSelection(0);
        TestSupport.waitFor(() -> frame() && "1/5".equals(text(gallery.findViewById(R.id.image_position))));
        // The first picture's title is empty, so the title field is expected to fall back to the
        // hotel name.
        assertEquals("如家快捷酒店(王府井店)", text(gallery.findViewById(R.id.image_title))); // empty title

        // closing the gallery, then the grid, lets go of the pictures shown (the grid's first picture
        // is tracked with a view made for measuring, so its last cell is checked)
        pictures.setSelection(2);
        TestSupport.waitFor(() -> frame() && width(picture(pictures)) == 320);
        // The bitmap is taken before destroy because the drawable is expected to no longer
        // reference it afterwards.
        Bitmap third = ((BitmapDrawable) picture(pictures)).getBitmap();
        shown.destroy();
        assertNull(((BitmapDrawable) picture(pictures)).getBitmap());
        // Destroying the gallery must both clear the drawable's bitmap and recycle the old bitmap.
        assertTrue(third.isRecycled());
        shownGrid.destroy();
        // After the grid is destroyed, its last cell is expected to show the default background
        // resource instead of a thumbnail.
        assertEquals(R.drawable.default_image_background,
                shadowOf(((ImageView) grid.getChildAt(4)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void galleryWithoutPictureData() {
        // Started with no intent, the gallery has no picture data and is expected to show zero
        // items.
        HotelNormalImagesActivity gallery = Robolectric.buildActivity(HotelNormalImagesActivity.class).setup().get();
        assertEquals(0, ((Gallery) gallery.findViewById(R.id.hotel_normal_images)).getCount());
    }

    @Test
    public void hotelWithoutPictures() {
        HotelDetailsRoomsActivity rooms = showRooms(openFromList("1010"));
        HotelDetailsImagesActivity images = follow(rooms, R.id.hotel_images, HotelDetailsImagesActivity.class);
        View none = images.findViewById(R.id.no_images_tv);
        TestSupport.waitFor(() -> none.getVisibility() == View.VISIBLE);
        // With no pictures no adapter is set; only the notice shows.
        assertNull(((GridView) images.findViewById(R.id.hotel_image_gridview)).getAdapter());
    }

    private static Drawable picture(Gallery pictures) {
        // getSelectedView is null until the gallery has laid out a selection, which is why callers
        // first wait through frame().
        return ((ImageView) pictures.getSelectedView().findViewById(R.id.normal_image)).getDrawable();
    }

    private static int width(Drawable d) {
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    private static int height(Drawable d) {
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getHeight() : -1;
    }
}
