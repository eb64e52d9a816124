/*
 * Checks the file browser that the launcher activity AmlUpgrade shows for the USB disk at
 * /mnt/sda/sda1. items binds every adapter row through getView and records each row's text with
 * the resource its icon came from, and click finds a row by the item_text value of its adapter
 * item and clicks it. One test walks into a folder and back; the other runs without the disk and
 * expects the notice dialog.
 */
package com.eltavan.upgrade;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.Box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsbBrowserTest {
    private Box box;

    @Before
    public void setUp() throws Exception {
        box = new Box(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        box.clear();
    }

    /** The list's items, text to icon, as the list binds them. */
    private static Map<String, Integer> items(ListView list) {
        // A LinkedHashMap keeps rows in list order, so the first key is the first row.
        Map<String, Integer> items = new LinkedHashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the recycled view makes the adapter inflate a fresh row for each
            // position.
            View item = list.getAdapter().getView(i, null, list);
            ImageView icon = item.findViewById(R.id.upgrade_img_pre);
            TextView text = item.findViewById(R.id.upgrade_item_text);
            items.put(text.getText().toString(), shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        return items;
    }

    private static void click(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("item_text"))) {
                shadowOf(list).performItemClick(i);
                // Idling runs the work the click posts, so the list shows the folder's contents
                // before the next read.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    @Test
    public void listsTheDiskAndWalksItsFolders() throws Exception {
        File usb = box.plugUsb();
        new File(usb, "firmware").mkdir();
        new File(usb, "firmware/update.zip").createNewFile();
        new File(usb, "notes.txt").createNewFile();

        Robolectric.buildActivity(AmlUpgrade.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select the upgrade package", shadowOf(dialog).getTitle().toString());
        ListView list = dialog.findViewById(R.id.privacy_upgradefile_browser);
        // Both entries sit at the disk's top; folders get icon_foldertype and files icon_filetype.
        Map<String, Integer> top = Map.of("firmware", R.drawable.icon_foldertype, "notes.txt", R.drawable.icon_filetype);
        assertEquals(top, items(list));

        click(list, "firmware");
        assertEquals(Map.of("Return", R.drawable.icon_foldertype, "update.zip", R.drawable.icon_filetype), items(list));
        // Map equality ignores order, so this checks separately that Return heads the folder's
        // list.
        assertEquals("Return", items(list).keySet().iterator().next());

        click(list, "Return");
        assertEquals(top, items(list));
    }

    @Test
    public void withoutTheDiskTellsSoAndItsButtonCloses() {
        // setUp does not plug the USB disk here, and Box creates only /cache, so /mnt/sda/sda1
        // does not exist.
        AmlUpgrade activity = Robolectric.buildActivity(AmlUpgrade.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = dialog.findViewById(R.id.rwmac_inusb_data);
        assertEquals("No USB disk found. Insert a USB disk and try again.", message.getText().toString());

        Screens.click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
