/*
 * Checks the hotel comments screen reached from the rooms screen. It covers the first page of ten,
 * the contents of a row and the footer "more" row that loads further pages. It also covers a short
 * page hiding that footer, and a hotel with no comments. Helpers from HotelDetailsRoomsTest open
 * the hotel from the list and follow the comments link. The comments() and footer() helpers reach
 * through the HeaderViewListAdapter that the list wraps around the comments adapter because of its
 * footer. Tests poll with waitFor, since the list has no adapter until the first page is in.
 */
package com.solravik.room;

import static com.solravik.room.HotelDetailsRoomsTest.follow;
import static com.solravik.room.HotelDetailsRoomsTest.openFromList;
import static com.solravik.room.HotelDetailsRoomsTest.showRooms;
import static com.solravik.room.HotelDetailsRoomsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** Hotel comments, pages of 10, opened from the rooms screen. */
@RunWith(RobolectricTestRunner.class)
public class HotelDetailsCommentsTest extends WithBackend {

    @Test
    public void firstPageThenMoreUntilAShortPage() {
        // With 23 comments, the pages run 10, then 20, then 23, so the third page is a short one
        // of 3.
        HotelDetailsRoomsActivity rooms = showRooms(openFromList("1001")); // 23 comments
        HotelDetailsCommentsActivity a = follow(rooms, R.id.hotel_comments, HotelDetailsCommentsActivity.class);
        ListView list = a.findViewById(R.id.hotel_comments_list);
        TestSupport.waitFor(() -> comments(list) != null);
        assertEquals(10, comments(list).getCount());
        assertEquals(View.GONE, a.findViewById(R.id.no_comments_tv).getVisibility());

        // Passing a null convertView builds a fresh row for position 1, whatever rows happen to be
        // on screen.
        View row = comments(list).getView(1, null, list);
        assertEquals("张 先生", text(row.findViewById(R.id.hotel_comment_user_name)));
        assertEquals("2013-12-27", text(row.findViewById(R.id.hotel_comment_date)));
        assertEquals("服务热情", text(row.findViewById(R.id.hotel_commnet_title)));
        assertEquals("早餐品种多，味道不错，推荐。", text(row.findViewById(R.id.hotel_comment_content)));
        assertEquals("推荐", text(row.findViewById(R.id.hotel_recommend)));
        // Row 3 is expected to be anonymous and not recommended, which checks the name fallback
        // and the "no" badge drawable.
        View anonymous = comments(list).getView(3, null, list);
        assertEquals("匿名用户", text(anonymous.findViewById(R.id.hotel_comment_user_name)));
        assertEquals("不推荐", text(anonymous.findViewById(R.id.hotel_recommend)));
        assertEquals(R.drawable.hotelcomment_icon_tuijian_no,
                shadowOf(anonymous.findViewById(R.id.hotel_recommend).getBackground()).getCreatedFromResId());

        // The footer view is taken once and checked after each page, so the screen must keep the
        // same footer view and not add a new one.
        View more = footer(list);
        more.performClick();
        TestSupport.waitFor(() -> comments(list).getCount() == 20);
        // After a full second page of 10 the footer stays visible, since more may follow.
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        TestSupport.waitFor(() -> comments(list).getCount() == 23);
        // The third page brings only 3, fewer than 10, and that is expected to hide the footer.
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void leavingDuringTheLoadOrCancellingMoreLoadsEachPageOnce() {
        HotelDetailsRoomsActivity rooms = showRooms(openFromList("1001"));
        rooms.findViewById(R.id.hotel_comments).performClick();
        HotelDetailsCommentsActivity a;
        // pause() and resume() both run inside the lock, so the first page is still pending when
        // the screen comes back.
        synchronized (backend.Store.class) { // holds the first page back while the screen is left and shown again
            a = Robolectric.buildActivity(HotelDetailsCommentsActivity.class,
                    shadowOf(rooms).getNextStartedActivity()).setup().pause().resume().get();
        }
        ListView list = a.findViewById(R.id.hotel_comments_list);
        TestSupport.waitFor(() -> comments(list) != null);
        View more = footer(list);
        more.performClick();
        // Closing the dialog that the first "more" tap opened cancels that request; the second tap
        // asks again.
        ShadowDialog.getLatestDialog().findViewById(R.id.close_dialog_icon).performClick();
        more.performClick();
        TestSupport.waitFor(() -> comments(list).getCount() > 10);
        // Once the count passes 10, another 500 ms of idling gives any duplicate page time to land
        // before the exact count of 20 is checked.
        TestSupport.idleFor(500);
        assertEquals(20, comments(list).getCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void hotelWithoutComments() {
        HotelDetailsRoomsActivity rooms = showRooms(openFromList("1003"));
        HotelDetailsCommentsActivity a = follow(rooms, R.id.hotel_comments, HotelDetailsCommentsActivity.class);
        ListView list = a.findViewById(R.id.hotel_comments_list);
        TestSupport.waitFor(() -> comments(list) != null);
        // A hotel with no comments still gets an adapter, with zero rows, together with the notice
        // and a hidden footer.
        assertEquals(0, comments(list).getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_comments_tv).getVisibility());
        assertEquals(View.GONE, footer(list).getVisibility());
    }

    /** The "more" row below the comments. */
    private static View footer(ListView list) {
        // The footer is the wrapper's last position, because HeaderViewListAdapter counts footers
        // after the wrapped rows and returns the footer's own view there.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** The comments adapter inside the list's footer wrapper, or null before the first page. */
    private static ListAdapter comments(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // The cast holds because ListView wraps its adapter in HeaderViewListAdapter when footers
        // are present.
        return adapter == null ? null : ((HeaderViewListAdapter) adapter).getWrappedAdapter();
    }
}
