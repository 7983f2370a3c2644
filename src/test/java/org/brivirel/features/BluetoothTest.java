/*
 * Drives the Bluetooth feature through bridge requests against Robolectric's Bluetooth shadows,
 * with the test playing the remote device. invoke returns the synchronous answer and appends each
 * callback answer to mResponses, whose last entry most assertions read. acceptConnection answers
 * the newest GATT connection to ADDRESS with one service holding one characteristic. Before that,
 * answerLater rewires the feature's GATT callback so that device events arrive as main-looper
 * tasks, while mGattCallback keeps the unwrapped callback so a test can deliver an event at once.
 * Tests that need a connected device with its services found call discovered first.
 */
package org.brivirel.features;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import org.brivirel.bridge.NativeInterface;
import org.brivirel.bridge.Request;
import org.brivirel.bridge.Response;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** system.bluetooth invoked through the bridge as the engine does; the device is Robolectric's. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /**
     * The device address that acceptConnection and params use.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    private final Bluetooth mFeature = new Bluetooth();
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    private final NativeInterface mNative = new NativeInterface(mActivity);
    private final List<Response> mResponses = new ArrayList<>();
    /**
     * The default adapter, whose Robolectric shadow the tests switch on or off and inspect for
     * scan callbacks.
     */
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * The feature's own callback for the newest connection, saved before answerLater wraps it.
     * Calling it directly delivers an event ahead of the queued ones.
     */
    private BluetoothGattCallback mGattCallback;

    private Response invoke(String action, String params) {
        Request request = new Request();
        request.setAction(action);
        request.setRawParams(params);
        request.setCallback(mResponses::add);
        request.setNativeInterface(mNative);
        return mFeature.invoke(request);
    }

    private Response last() {
        return mResponses.get(mResponses.size() - 1);
    }

    /**
     * Runs every queued main-looper task, which is when wrapped device events reach the feature.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothDevice device(String address) {
        return mAdapter.getRemoteDevice(address);
    }

    /**
     * Builds the JSON for characteristic calls and leaves out the value key when value is null.
     * For example, a value of AwQ= adds ,"value":"AwQ=" after the characteristicUuid entry.
     */
    private static String params(String service, String characteristic, String value) {
        return "{\"address\":\"" + ADDRESS + "\",\"serviceUuid\":\"" + service
                + "\",\"characteristicUuid\":\"" + characteristic + "\""
                + (value == null ? "" : ",\"value\":\"" + value + "\"") + "}";
    }

    /** The device's answers come later on the main thread, as a Bluetooth stack's callbacks do. */
    private static ShadowBluetoothGatt answerLater(BluetoothGatt gatt) {
        // Each wrapped method posts a call to the original callback, so nothing reaches the
        // feature until the looper runs. Only these four events are wrapped.
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback target = shadow.getGattCallback();
        Handler main = new Handler(Looper.getMainLooper());
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                main.post(() -> target.onConnectionStateChange(g, status, state));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                main.post(() -> target.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                main.post(() -> target.onCharacteristicRead(g, c, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                main.post(() -> target.onCharacteristicWrite(g, c, status));
            }
        });
        return shadow;
    }

    /** Answers the newest connection attempt to ADDRESS: connected, one service with one characteristic. */
    private BluetoothGatt acceptConnection() {
        // The feature opens a new GATT for each connection attempt, so the last one in the list is
        // the one to answer.
        List<BluetoothGatt> gatts = shadowOf(device(ADDRESS)).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ));
        // Saved before wrapping, so tests can still reach the feature's callback without the
        // looper delay.
        mGattCallback = shadowOf(gatt).getGattCallback();
        ShadowBluetoothGatt shadow = answerLater(gatt);
        // Registered before the connected event, so the discovery the feature starts afterwards
        // finds this service.
        shadow.addDiscoverableService(service);
        // Connected is reported through the wrapper, and idle then delivers it along with the
        // events it leads to.
        shadow.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED);
        idle();
        return gatt;
    }

    private BluetoothGatt discovered() {
        // discoverServices returns null at once; the service tree arrives through the callback
        // once the connection is accepted.
        assertNull(invoke("discoverServices", "{\"address\":\"" + ADDRESS + "\"}"));
        return acceptConnection();
    }

    @Test
    public void startLeScanReportsEachDeviceUntilTheTimeout() throws Exception {
        ShadowBluetoothAdapter adapter = shadowOf(mAdapter);
        adapter.setEnabled(true);
        // The scan returns null and reports each device it sees through the callback; the timeout
        // is in milliseconds.
        assertNull(invoke("startLeScan", "{\"timeout\":1000}"));
        BluetoothDevice named = device(ADDRESS);
        shadowOf(named).setName("band");
        shadowOf(named).setUuids(new ParcelUuid[] {new ParcelUuid(SERVICE)});
        // Only the first device has a name and a service UUID, which is why the second device's
        // answer has no uuids key.
        adapter.getSingleLeScanCallback().onLeScan(named, -40, new byte[0]);
        adapter.getSingleLeScanCallback().onLeScan(device("66:77:88:99:AA:BB"), -70, new byte[0]);

        JSONObject first = (JSONObject) mResponses.get(0).getContent();
        assertEquals("band", first.getString("name"));
        assertEquals(ADDRESS, first.getString("address"));
        assertEquals(SERVICE.toString(), first.getJSONArray("uuids").getString(0));
        assertEquals(-40, first.getInt("rssi"));
        JSONObject second = (JSONObject) mResponses.get(1).getContent();
        assertEquals("66:77:88:99:AA:BB", second.getString("address"));
        assertFalse(second.has("uuids"));

        // Advancing the main looper by the 1000 ms timeout stops the scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
    }

    @Test
    public void startLeScanAsksToEnableTheAdapter() {
        ShadowBluetoothAdapter adapter = shadowOf(mAdapter);
        adapter.setEnabled(false);
        ShadowActivity activity = shadowOf(mActivity);

        // With the adapter off, startLeScan starts the enable request as an activity for result.
        invoke("startLeScan", null);
        ShadowActivity.IntentForResult refused = activity.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, refused.intent.getAction());
        // A cancelled result ends the call with code 200 and the content enable fail, and no scan
        // starts.
        mNative.onActivityResult(refused.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(200, last().getCode());
        assertEquals("enable fail", last().getContent());
        assertTrue(adapter.getLeScanCallbacks().isEmpty());

        invoke("startLeScan", null);
        ShadowActivity.IntentForResult accepted = activity.getNextStartedActivityForResult();
        // A result with a different request code is ignored.
        mNative.onActivityResult(accepted.requestCode + 1, Activity.RESULT_OK, null);
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
        adapter.setEnabled(true);
        // With the adapter enabled, the matching OK result starts exactly one scan.
        mNative.onActivityResult(accepted.requestCode, Activity.RESULT_OK, null);
        assertEquals(1, adapter.getLeScanCallbacks().size());
    }

    @Test
    public void stopLeScanRemovesTheScan() {
        shadowOf(mAdapter).setEnabled(true);
        invoke("startLeScan", null);
        // stopLeScan answers SUCCESS synchronously and removes the scan callback.
        assertSame(Response.SUCCESS, invoke("stopLeScan", null));
        assertTrue(shadowOf(mAdapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void discoverServicesAnswersTheServiceTree() throws Exception {
        discovered();
        // The answer nests each service's uuid and type together with its characteristics' uuids
        // and property bits.
        JSONObject service = ((JSONObject) last().getContent()).getJSONArray("services").getJSONObject(0);
        assertEquals(SERVICE.toString(), service.getString("uuid"));
        assertEquals(BluetoothGattService.SERVICE_TYPE_PRIMARY, service.getInt("type"));
        JSONObject characteristic = service.getJSONArray("characteristics").getJSONObject(0);
        assertEquals(CHARACTERISTIC.toString(), characteristic.getString("uuid"));
        assertEquals(BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                characteristic.getInt("properties"));
    }

    @Test
    public void readCharacteristicAnswersBase64OnTheSameConnection() throws Exception {
        BluetoothGatt gatt = discovered();
        // The value is set on the discovered characteristic, and the read's answer takes it from
        // there.
        gatt.getService(SERVICE).getCharacteristic(CHARACTERISTIC).setValue(new byte[] {1, 2});
        invoke("readCharacteristic", params(SERVICE.toString(), CHARACTERISTIC.toString(), null));
        // An event with value 9 for a different characteristic is delivered directly, ahead of the
        // queued real one. The last answer is still bytes 1,2 in base64, AQI=.
        BluetoothGattCharacteristic other = new BluetoothGattCharacteristic(SERVICE, 0, 0);
        other.setValue(new byte[] {9});
        mGattCallback.onCharacteristicRead(gatt, other, BluetoothGatt.GATT_SUCCESS);
        idle();
        assertEquals("AQI=", ((JSONObject) last().getContent()).getString("value"));
        // The read reuses the connection opened during discovery, so there is still only one GATT.
        assertEquals(1, shadowOf(device(ADDRESS)).getBluetoothGatts().size());
    }

    @Test
    public void writeCharacteristicWritesTheDecodedBytes() {
        BluetoothGatt gatt = discovered();
        // AwQ= decodes to bytes 3 and 4, which the shadow records as the written value.
        invoke("writeCharacteristic", params(SERVICE.toString(), CHARACTERISTIC.toString(), "AwQ="));
        // A status 133 event for another characteristic is delivered first, yet the final answer
        // is still SUCCESS.
        mGattCallback.onCharacteristicWrite(gatt, new BluetoothGattCharacteristic(SERVICE, 0, 0), 133);
        idle();
        assertSame(Response.SUCCESS, last());
        assertArrayEquals(new byte[] {3, 4}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void closeEndsTheConnectionAndTheNextRequestConnectsAnew() {
        BluetoothGatt gatt = discovered();
        assertSame(Response.SUCCESS, invoke("close", null));
        assertTrue(shadowOf(gatt).isClosed());

        // Counting answers shows that the new discovery adds exactly one, the service tree, on a
        // second GATT.
        int answers = mResponses.size();
        discovered();
        assertEquals(2, shadowOf(device(ADDRESS)).getBluetoothGatts().size());
        assertEquals(answers + 1, mResponses.size());
        assertTrue(last().getContent() instanceof JSONObject);
    }

    @Test
    public void noAdapterAnswers203() {
        // Without adapter support, the feature answers 203 and passes the same Response object to
        // the callback as well.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Response response = invoke("stopLeScan", null);
        assertEquals(203, response.getCode());
        assertSame(response, last());
    }

    @Test
    public void badRequestsAndRefusedConnectionsEndTheChainWithAnError() {
        // A missing address fails at once with code 200 and a message naming the field.
        invoke("readCharacteristic", "{}");
        assertEquals(200, last().getCode());
        assertTrue(last().getContent().toString().contains("address"));

        // A bad service UUID is noticed only after the connection is accepted, and the message
        // names IllegalArgumentException.
        invoke("readCharacteristic", params("not a uuid", CHARACTERISTIC.toString(), null));
        acceptConnection();
        assertTrue(last().getContent().toString().contains("IllegalArgumentException"));
        // A missing characteristicUuid fails with code 200 and a message naming the field.
        invoke("readCharacteristic", "{\"address\":\"" + ADDRESS + "\",\"serviceUuid\":\"" + SERVICE + "\"}");
        assertEquals(200, last().getCode());
        assertTrue(last().getContent().toString().contains("characteristicUuid"));
        // Passing the characteristic UUID as the service finds no service; passing the service
        // UUID as the characteristic finds no characteristic.
        invoke("readCharacteristic", params(CHARACTERISTIC.toString(), CHARACTERISTIC.toString(), null));
        assertEquals("service not found", last().getContent());
        invoke("writeCharacteristic", params(SERVICE.toString(), SERVICE.toString(), "AQI="));
        assertEquals("characteristic not found", last().getContent());

        String other = "66:77:88:99:AA:BB";
        // The connection to a second address is reported as disconnected with status 133, which
        // ends the chain with code 200 and a message starting with connect fail.
        invoke("discoverServices", "{\"address\":\"" + other + "\"}");
        BluetoothGatt gatt = shadowOf(device(other)).getBluetoothGatts().get(0);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(200, last().getCode());
        assertTrue(last().getContent().toString().startsWith("connect fail"));
    }
}
