/*
 * Checks the payment order store. DBUtils saves OrderInfo rows in the shared GameDB order_info
 * table, finds them by id, user and open state, and closes them with a success flag and a close
 * date. PollingUtils sends each order to the Lua function on_polling_payment_result, drops it from
 * its unfinished set on finishOrder, and polls orders still open after a delay. The table and that
 * set both outlive a test, so they are cleared before and after each one.
 */
package com.minelor.spartanwar.utils.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.minelor.spartanwar.GameTestCase;
import com.minelor.spartanwar.consts.PaymentChannel;
import com.minelor.spartanwar.utils.db.DBUtils;
import com.minelor.spartanwar.utils.db.GameDB;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OrderPollingTest extends GameTestCase {
    /**
     * Prefix of the bridge call the engine records; the order's toString fills in the argument.
     */
    private static final String POLL = "LuaJavaBridge.callLuaGlobalFunctionWithString(on_polling_payment_result, ";

    @Before
    public void clearOrders() {
        // the database outlives each test's activity
        GameDB.sharedDB().getWritableDatabase().delete("order_info", null, null);
    }

    @After
    public void stopPolling() {
        PollingUtils.clearUnfinishedOrders();
        clearOrders();
    }

    private static OrderInfo save(String user, String orderId, String itemName) {
        // The product id is the order id plus .item, and every saved order uses the Google Play
        // channel.
        OrderInfo order = new OrderInfo(user, orderId, orderId + ".item", PaymentChannel.GOOGLE_PLAY);
        order.setItemName(itemName);
        DBUtils.saveOrderInfo(order);
        return order;
    }

    private static String orderIds(ArrayList orders) {
        StringBuilder ids = new StringBuilder();
        for (Object order : orders)
            ids.append(((OrderInfo) order).getOrderId()).append(' ');
        return ids.toString().trim();
    }

    /** is_closed, is_succeeded and close_date of the order's row. */
    private static String row(String orderId) {
        // The order must have a row; the cursor closes at the end of the try block.
        try (Cursor c = GameDB.sharedDB().getReadableDatabase().rawQuery(
                "SELECT is_closed, is_succeeded, close_date FROM order_info WHERE order_id = ?",
                new String[]{orderId})) {
            c.moveToFirst();
            return c.getInt(0) + " " + c.getInt(1) + " " + c.getString(2);
        }
    }

    @Test
    public void ordersAreSavedClosedAndPolledUntilFinished() {
        OrderInfo first = save("alice", "GPA.1", "60 gems");
        save("alice", "GPA.2", "315 gems");
        save("bob", "GPA.3", "gift 1");
        assertTrue(DBUtils.isOrderSaved("GPA.1"));
        assertEquals("60 gems", DBUtils.getOrderItemName("alice", "GPA.1"));
        assertEquals("GPA.1 GPA.2 GPA.3", orderIds(DBUtils.getAllUserUnclosedOrder()));

        TimeZone zone = TimeZone.getDefault();
        try {
            // a zone where it is now afternoon, so a 12-hour close time would be off by 12 hours
            int hour = new Date().toInstant().atZone(ZoneOffset.UTC).getHour();
            // Chooses an offset that puts the local hour at 15. With a UTC hour of 9, (15 - 9 +
            // 24) % 24 = 6, giving UTC+6; with a UTC hour of 0, the result 15 is above 14, so -24
            // gives UTC-9.
            int offset = (15 - hour + 24) % 24;
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 14 ? offset - 24 : offset)));
            // Only date and hour are compared, so the check holds unless the hour changes between
            // this line and closeOrder.
            String now = new SimpleDateFormat("yyyy-MM-dd HH").format(new Date());
            DBUtils.closeOrder("GPA.2", true);
            // Closed and succeeded are both 1, and the stored date uses the 24-hour hour; the
            // whole row is the failure message.
            assertTrue(row("GPA.2"), row("GPA.2").startsWith("1 1 " + now));
        } finally {
            TimeZone.setDefault(zone);
        }

        // the engine starts polling a new order; finishOrder closes it and ends the polling
        PollingUtils.startPollingForPayingResult(first);
        // Starting a poll sends the order to Lua at once.
        assertTrue(engineTold(POLL + first + ")"));
        PollingUtils.finishOrder("GPA.1", false);
        assertFalse(PollingUtils.unfinishedOrders.contains("GPA.1"));
        assertTrue(row("GPA.1").startsWith("1 0 "));

        // ten seconds after the start, the orders left unclosed are polled
        OrderInfo left = (OrderInfo) DBUtils.getAllUserUnclosedOrder().get(0);
        // Advancing the main looper ten simulated seconds fires the delayed poll of every order
        // still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(engineTold(POLL + left + ")"));
        assertEquals("GPA.3", left.getOrderId());
    }

    @Test
    public void ordersAreReadOnlyByTheirUserAndWhileOpen() {
        save("alice", "GPA.4", "60 gems");
        save("alice", "GPA.5", "315 gems");
        save("bob", "GPA.6", "gift 1");
        assertFalse(DBUtils.isOrderSaved("GPA.7"));
        // The item name is found only for the user who owns the order.
        assertNull(DBUtils.getOrderItemName("bob", "GPA.4"));
        assertEquals("GPA.4 GPA.5", orderIds(DBUtils.getSpecifiedUserUnclosedOrder("alice")));

        DBUtils.closeOrder("GPA.4", false);
        // A closed order drops out of both the all-user and the per-user lists.
        assertEquals("GPA.5 GPA.6", orderIds(DBUtils.getAllUserUnclosedOrder()));
        assertEquals("GPA.5", orderIds(DBUtils.getSpecifiedUserUnclosedOrder("alice")));
        // A user with no orders gets an empty list, which orderIds turns into an empty string.
        assertEquals("", orderIds(DBUtils.getSpecifiedUserUnclosedOrder("carol")));
    }
}
