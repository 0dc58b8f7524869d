/*
 * Runs SetRingtoneService once for each sound type and checks three things: the asset tone_a4.ogg
 * is copied into a new MediaStore audio row, that row is flagged for the type and filed under the
 * matching folder, and it becomes the system default for the type. Each parameter row pairs a
 * RingtoneManager type with the MediaStore column to be flagged and the RELATIVE_PATH expected.
 * The service is started by hand, and its success or ERROR broadcast ends the wait.
 */
package com.galnerio.santridigital;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.galnerio.santridigital.SetRingtoneService.";
    private static final String[] KINDS = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
        MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};

    /**
     * Each run is named by its MediaStore column, the second value of a row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> types() {
        return Arrays.asList(new Object[][] {
            {RingtoneManager.TYPE_RINGTONE, KINDS[0], "Ringtones"},
            {RingtoneManager.TYPE_NOTIFICATION, KINDS[1], "Notifications"},
            {RingtoneManager.TYPE_ALARM, KINDS[2], "Alarms"}});
    }

    private final int type;
    private final String kind;
    private final String directory;

    public SetRingtoneServiceTest(int type, String kind, String directory) {
        this.type = type;
        this.kind = kind;
        this.directory = directory;
    }

    /**
     * With no provider for MediaStore, Robolectric's insert() records the values and answers the
     * collection's URI with the resolver's next id (1 in a fresh test); openOutputStream() on that
     * URI writes to the stream registered for it.
     */
    @Test
    public void theAssetBecomesTheDefaultSoundOfItsKind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The URI has id 1, following the note above the test, and its stream is registered before
        // the service writes to it.
        Uri expected = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(expected, copied);
        List<String> actions = new ArrayList<>();
        // Listening for ERROR as well as success means a failure also ends the wait, and it then
        // fails the assertion on actions.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);

        Intent intent = new Intent(app, SetRingtoneService.class)
            .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("tone_a4.ogg", "A4", "", AudioItem.TrackType.FILE))
            .putExtra(PREFIX + "AUDIO_FOLDER", "")
            .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // create() only runs onCreate, so onStartCommand is called by hand with the same intent.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onStartCommand(intent, 0, 1);
        // Idles until the first broadcast arrives, since the copy and the insert finish only after
        // onStartCommand returns.
        MetadataTaskTest.idleUntil(() -> !actions.isEmpty());

        assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET"), actions);
        try (InputStream asset = app.getAssets().open("tone_a4.ogg")) {
            assertArrayEquals(asset.readAllBytes(), copied.toByteArray());
        }
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // Only this run's column may be present. For Alarms, for example, IS_ALARM is set while
        // IS_RINGTONE and IS_NOTIFICATION are absent.
        for (String column : KINDS) {
            assertEquals(column, column.equals(kind), values.containsKey(column));
        }
        assertEquals(true, values.getAsBoolean(kind));
        assertEquals(directory, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The new row's URI, id 1 under the external audio collection, must now be the default
        // sound for the type.
        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }
}
