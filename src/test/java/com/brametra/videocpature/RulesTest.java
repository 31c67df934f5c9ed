/*
 * Checks the rules behind the lists without starting any activity. These are how UploadInfoDao
 * stores, renames and deletes rows, how SortableItem orders by its key, and which value
 * DeviceInfo.getNetworkType returns for each connectivity state set on the Robolectric shadow.
 */
package com.brametra.videocpature;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brametra.videocpature.database.UploadInfoDao;
import com.brametra.videocpature.device.DeviceInfo;
import com.brametra.videocpature.user.SortableItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RulesTest extends AppTest {

    private static List<String> titles(List<SortableItem> items) {
        List<String> titles = new ArrayList<>();
        for (SortableItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    private static List<String> names(List<SortableItem> items) {
        // The titles are sorted so the check does not depend on the order in which getAll returns
        // rows.
        List<String> names = titles(items);
        Collections.sort(names);
        return names;
    }

    private static SortableItem keyed(String key) {
        // The title is set equal to the key, so titles() after sorting shows the order of the
        // keys.
        SortableItem item = new SortableItem(key, null, null, null);
        item.setSortKey(key);
        return item;
    }

    /** Rule: upload_info rows need all four fields, are unique by file name, and are renamed, deleted and read back as the lists expect. */
    @Test
    public void uploadInfoRows() {
        UploadInfoDao dao = UploadInfoDao.getInstance(app);
        dao.insert("it's.mp4", "id1", "thumb1", "url1", "12", "1700000000000");
        // Each of the next four rows has an empty title, cloud id, thumbnail or URL and must be
        // rejected.
        dao.insert("b.mp4", "", "thumb", "url", "1", "1");
        dao.insert("c.mp4", "id", "", "url", "1", "1");
        dao.insert("d.mp4", "id", "thumb", "", "1", "1");
        dao.insert("", "id", "thumb", "url", "1", "1");
        // A second row with a name already stored is dropped, so it's.mp4 keeps id1. The
        // apostrophe in the name must survive the storage query.
        dao.insert("it's.mp4", "id2", "thumb2", "url2", "1", "1");
        dao.insert("e.mp4", "id3", "thumb3", "url3", "30", "1700000000001");

        List<SortableItem> all = dao.getAll();
        assertEquals(Arrays.asList("e.mp4", "it's.mp4"), names(all));
        // Whichever position holds it's.mp4 is taken, since getAll's order is not what this test
        // checks.
        SortableItem first = all.get(all.get(0).getTitle().equals("it's.mp4") ? 0 : 1);
        assertEquals("id1", first.getCloudId());
        assertEquals("thumb1", first.getThumbnailUrl());
        assertEquals("url1", first.getVideoUrl());
        assertEquals("12", first.getDuration());
        assertEquals("1700000000000", first.getSortKey());

        dao.updateFileName("it's.mp4", "renamed.mp4");
        assertEquals(Arrays.asList("e.mp4", "renamed.mp4"), names(dao.getAll()));
        // The row is deleted by URL, and url1 now belongs to the renamed row.
        dao.deleteByVideoUrl("url1");
        assertEquals(Arrays.asList("e.mp4"), names(dao.getAll()));
    }

    /** Rule: items sort by numeric key, largest first, even 30 days apart; a non-numeric key compares equal. */
    @Test
    public void sortableItemOrder() {
        // 1702592000000 − 1700000000000 = 2,592,000,000 ms, which is 30 days. That is above the
        // int maximum of 2,147,483,647, so the comparison must not narrow the difference to int.
        List<SortableItem> items = new ArrayList<>(Arrays.asList(
                keyed("5"), keyed("1700000000000"), keyed("8"), keyed("1702592000000")));
        Collections.sort(items);
        assertEquals(Arrays.asList("1702592000000", "1700000000000", "8", "5"), titles(items));
        // A key that is not a number compares as equal from either side.
        assertEquals(0, keyed("x").compareTo(keyed("5")));
        assertEquals(0, keyed("5").compareTo(keyed("x")));
    }

    /** Rule: the network type is 0 with no network, 5 on mobile without Wi-Fi, 1 with Wi-Fi connected. */
    @Test
    public void networkType() {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo wifiOff = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        NetworkInfo wifiOn = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);

        // With no active network the type is 0.
        cm.setActiveNetworkInfo(null);
        assertEquals(0, DeviceInfo.getNetworkType(app));
        cm.setActiveNetworkInfo(mobile);
        // A connected mobile network with Wi-Fi disconnected gives 5; Wi-Fi gives 1 only when it
        // is the active network and its entry is also connected.
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiOff);
        assertEquals(5, DeviceInfo.getNetworkType(app));
        cm.setActiveNetworkInfo(wifiOn);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiOn);
        assertEquals(1, DeviceInfo.getNetworkType(app));
    }
}
