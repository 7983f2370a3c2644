/*
 * Exposes Bluetooth Low Energy scanning and GATT access to the hybrid bridge. invokeInner routes
 * each action name to a method that either answers at once or builds a chain of GattOperation
 * steps and runs the first one. Each step calls succeed to start the next step or report success,
 * and fail to run its fallback or report an error, so reads and writes are chained behind connect
 * and service-discovery steps. The feature keeps one shared GATT connection with its state flags.
 * A single dispatcher receives every platform GATT event, keeps that state current and fans each
 * event out to the temporary listeners that pending steps register. Scans stop on request, on
 * dispose, or when a main-looper timeout message fires.
 */
package org.brivirel.features;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.brivirel.bridge.AbstractHybridFeature;
import org.brivirel.bridge.Callback;
import org.brivirel.bridge.Extension;
import org.brivirel.bridge.LifecycleListener;
import org.brivirel.bridge.Request;
import org.brivirel.bridge.Response;
import org.brivirel.bridge.annotation.ActionAnnotation;
import org.brivirel.bridge.annotation.FeatureAnnotation;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the feature name and its six actions with their invocation modes; scanning, discovery,
 * read and write also declare the fine location permission, while stopping a scan and closing do
 * not.
 */
@FeatureAnnotation(
        name = "system.bluetooth",
        actions = {
                @ActionAnnotation(
                        name = "startLeScan",
                        mode = Extension.Mode.CALLBACK,
                        permissions = "android.permission.ACCESS_FINE_LOCATION"
                ),
                @ActionAnnotation(
                        name = "stopLeScan",
                        mode = Extension.Mode.SYNC
                ),
                @ActionAnnotation(
                        name = "discoverServices",
                        mode = Extension.Mode.ASYNC,
                        permissions = "android.permission.ACCESS_FINE_LOCATION"
                ),
                @ActionAnnotation(
                        name = "readCharacteristic",
                        mode = Extension.Mode.ASYNC,
                        permissions = "android.permission.ACCESS_FINE_LOCATION"
                ),
                @ActionAnnotation(
                        name = "writeCharacteristic",
                        mode = Extension.Mode.ASYNC,
                        permissions = "android.permission.ACCESS_FINE_LOCATION"
                ),
                @ActionAnnotation(
                        name = "close",
                        mode = Extension.Mode.SYNC
                )
        }
)
public class Bluetooth extends AbstractHybridFeature {

    // Action names and JSON keys. KEY_ADDRESS_ALT and KEY_ADDRESS share the text "address", and
    // KEY_VALUE (the write input) and KEY_VALUE_OUT (the read result) share "value", so requests
    // and responses use the same field names.
    protected static final String FEATURE_NAME = "system.bluetooth";
    protected static final String ACTION_START_LE_SCAN = "startLeScan";
    protected static final String ACTION_STOP_LE_SCAN = "stopLeScan";
    protected static final String ACTION_DISCOVER_SERVICES = "discoverServices";
    protected static final String ACTION_READ_CHARACTERISTIC = "readCharacteristic";
    protected static final String ACTION_WRITE_CHARACTERISTIC = "writeCharacteristic";
    protected static final String ACTION_CLOSE = "close";
    protected static final String KEY_TIMEOUT = "timeout";
    protected static final String KEY_ADDRESS_ALT = "address";
    protected static final String KEY_SERVICE_UUID = "serviceUuid";
    protected static final String KEY_CHARACTERISTIC_UUID = "characteristicUuid";
    protected static final String KEY_VALUE = "value";
    protected static final String KEY_NAME = "name";
    protected static final String KEY_ADDRESS = "address";
    protected static final String KEY_UUIDS = "uuids";
    protected static final String KEY_RSSI = "rssi";
    protected static final String KEY_VALUE_OUT = "value";
    protected static final String KEY_SERVICES = "services";
    protected static final String KEY_TYPE = "type";
    protected static final String KEY_UUID = "uuid";
    protected static final String KEY_CHARACTERISTICS = "characteristics";
    protected static final String KEY_PERMISSIONS = "permissions";
    protected static final String KEY_PROPERTIES = "properties";
    protected static final String KEY_WRITE_TYPE = "writeType";
    protected static final String KEY_DESCRIPTORS = "descriptors";

    private static final String TAG = "Bluetooth";

    // Used whenever the request gives no timeout, one that cannot be parsed, or a value of zero or
    // less, so a scan then stops after 15 seconds.
    private static final long DEFAULT_SCAN_TIMEOUT = 15000; // in millisecond

    // Request code for the system enable-Bluetooth dialog, one above the base from
    // getRequestBaseCode; the listener in EnableAdapterOperation ignores activity results that
    // carry any other code.
    private static final int REQUEST_BASE_CODE = getRequestBaseCode();
    private static final int REQUEST_ENABLE_BLUETOOTH = REQUEST_BASE_CODE + 1;

    // The what value of the delayed message that ends a scan; stopLeScan removes any pending one,
    // so an old timer cannot cut short a newer scan.
    private static final int SCAN_TIMEOUT_MSG = 1;

    // Feature-side connection states kept in connectionState; they are separate from the
    // BluetoothProfile constants that the platform passes to the GATT callbacks.
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    // Non-null only while a scan started here is running; stopLeScan uses it both to stop that
    // scan and as the sign that one is active.
    private BluetoothAdapter.LeScanCallback leScanCallback;
    // The single GATT client shared by every request; ConnectOperation replaces it when another
    // address is asked for, and closeGatt releases it and sets it to null.
    private BluetoothGatt connectedGatt;
    // Holds one of the STATE_ constants: ConnectOperation sets connecting, the dispatcher sets
    // connected, and disconnectDevice sets disconnected.
    private int connectionState;
    // Set after a successful discovery on the current connection and cleared on each connect,
    // reconnect, connected event and disconnect, so DiscoverServicesOperation can skip rediscovery
    // only while the link is unchanged.
    private boolean servicesDiscovered;
    // Passed to every connectGatt call, so all GATT events for the shared connection arrive here
    // before any step sees them.
    private GattCallbackDispatcher gattCallbacks = new GattCallbackDispatcher();

    // Bound to the main looper, so the scan timeout runs stopLeScan on the main thread no matter
    // which thread started the scan.
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SCAN_TIMEOUT_MSG:
                    stopLeScan();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public String getName() {
        return FEATURE_NAME;
    }

    // With no adapter, code 203 is sent to the callback if there is one and also returned. SYNC
    // actions return their Response directly; the chained actions return null and answer later
    // through the request callback; a null or unknown action also yields null.
    @Override
    protected Response invokeInner(Request request) throws Exception {
        // check device
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            Response response = new Response(203, "no bluetooth device");
            Callback callback = request.getCallback();
            if (callback != null) {
                callback.callback(response);
            }
            return response;
        }

        String action = request.getAction();
        if (action == null) {
            return null;
        }
        switch (action) {
            case ACTION_START_LE_SCAN:
                startScan(request);
                break;
            case ACTION_STOP_LE_SCAN:
                return stopScan(request);
            case ACTION_DISCOVER_SERVICES:
                discoverServices(request);
                break;
            case ACTION_READ_CHARACTERISTIC:
                readCharacteristic(request);
                break;
            case ACTION_WRITE_CHARACTERISTIC:
                writeCharacteristic(request);
                break;
            case ACTION_CLOSE:
                return closeConnection(request);
            default:
                break;
        }
        return null;
    }

    @Override
    public void dispose() {
        // Stops any scan and its timer first, then disconnects and releases the connection.
        stopLeScan();
        closeGatt();
    }

    // Enabling runs before scanning, so the scan starts only once the adapter is on or the user
    // agrees to turn it on; a refusal reports "enable fail" and no scan starts.
    private void startScan(Request request) {
        GattOperation enable = new EnableAdapterOperation(request);
        GattOperation scan = new StartScanOperation(request);
        enable.setNext(scan);
        enable.execute();
    }

    // Succeeds even when no scan is running, since stopLeScan then only clears a timer that may
    // not exist.
    private Response stopScan(Request request) {
        stopLeScan();
        return Response.SUCCESS;
    }

    // With no step after discovery, DiscoverServicesOperation answers with the full service tree
    // instead of a bare success.
    private void discoverServices(Request request) {
        GattOperation connect = new ConnectOperation(request);
        GattOperation discover = new DiscoverServicesOperation(request);
        connect.setNext(discover);
        connect.execute();
    }

    // A step reaches the next one only on success, so the read is issued on a connected GATT whose
    // services are known; no fallbacks are set, so any earlier failure is reported and the chain
    // ends there.
    private void readCharacteristic(Request request) throws JSONException {
        GattOperation connect = new ConnectOperation(request);
        GattOperation discover = new DiscoverServicesOperation(request);
        GattOperation read = new ReadCharacteristicOperation(request);
        connect.setNext(discover);
        discover.setNext(read);
        connect.execute();
    }

    // Same chain as the read but ending in a write; the value in the params is decoded only once
    // the connection and services are ready.
    private void writeCharacteristic(Request request) throws JSONException {
        GattOperation connect = new ConnectOperation(request);
        GattOperation discover = new DiscoverServicesOperation(request);
        GattOperation write = new WriteCharacteristicOperation(request);
        connect.setNext(discover);
        discover.setNext(write);
        connect.execute();
    }

    private Response closeConnection(Request request) {
        closeGatt();
        return Response.SUCCESS;
    }

    // autoConnect is false, so the platform makes one direct connection attempt; the returned GATT
    // may be null, which ConnectOperation reports as a failure.
    private BluetoothGatt connectGatt(Context context, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "no device found for address: " + address);
            return null;
        }
        return device.connectGatt(context, false, gattCallbacks);
    }

    // Resets the flags even when there is no GATT, and keeps the GATT object so ConnectOperation
    // can later call connect() on it; closeGatt is what releases it. The dispatcher also calls
    // this when the current connection drops.
    private void disconnectDevice() {
        Log.d(TAG, "disconnectLeDevice");
        if (connectedGatt != null) {
            connectedGatt.disconnect();
        }
        connectionState = STATE_DISCONNECTED;
        servicesDiscovered = false;
    }

    // Disconnecting first resets the flags; releasing and nulling the GATT then forces the next
    // ConnectOperation to open a fresh connection.
    private void closeGatt() {
        disconnectDevice();
        if (connectedGatt != null) {
            connectedGatt.close();
            connectedGatt = null;
        }
    }

    // Removing the timeout message first means a manual stop or a restart leaves no timer behind.
    private void stopLeScan() {
        handler.removeMessages(SCAN_TIMEOUT_MSG);
        if (leScanCallback != null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            adapter.stopLeScan(leScanCallback);
            leScanCallback = null;
        }
    }

    // Parses both UUIDs from the params, then looks them up on the shared connection. Bad JSON, a
    // missing key or a malformed UUID is reported as an exception response; an unknown service or
    // characteristic is reported as a generic error. In every such case the request callback has
    // already been answered when null is returned, so callers just stop.
    private BluetoothGattCharacteristic findCharacteristic(Request request) {
        UUID serviceUuid = null;
        UUID characteristicUuid = null;
        try {
            JSONObject params = new JSONObject(request.getRawParams());
            serviceUuid = UUID.fromString(params.getString(KEY_SERVICE_UUID));
            characteristicUuid = UUID.fromString(params.getString(KEY_CHARACTERISTIC_UUID));
        } catch (JSONException | IllegalArgumentException e) {
            Callback callback = request.getCallback();
            callback.callback(getExceptionResponse(request, e));
            return null;
        }
        BluetoothGattService service = connectedGatt.getService(serviceUuid);
        if (service == null) {
            Response response = new Response(Response.CODE_GENERIC_ERROR, "service not found");
            request.getCallback().callback(response);
            return null;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            Response response = new Response(Response.CODE_GENERIC_ERROR, "characteristic not found");
            request.getCallback().callback(response);
            return null;
        }
        return characteristic;
    }

    // One step of a request chain: next runs on success and fallback on failure, and when either
    // is absent the step answers the request callback itself. Steps pass nothing to each other
    // directly; they share results through the outer fields such as connectedGatt and
    // servicesDiscovered.
    private abstract class GattOperation {
        Request request;
        GattOperation next;
        GattOperation fallback;

        public GattOperation(Request request) {
            this.request = request;
        }

        public void setNext(GattOperation next) {
            this.next = next;
        }

        public void setFallback(GattOperation fallback) {
            this.fallback = fallback;
        }

        public abstract void execute();

        /**
         * Reports plain success only for the last step of a chain; DiscoverServicesOperation
         * overrides this to answer with data.
         */
        protected void succeed() {
            if (next == null) {
                request.getCallback().callback(Response.SUCCESS);
            } else {
                next.execute();
            }
        }

        /**
         * The message becomes the text of a generic-error response when no fallback is set.
         */
        protected void fail(String errMsg) {
            if (fallback == null) {
                Response response = new Response(Response.CODE_GENERIC_ERROR, errMsg);
                request.getCallback().callback(response);
            } else {
                fallback.execute();
            }
        }
    }

    // Starts a legacy LE scan that sends one response per scan result through the request callback
    // until it is stopped or times out.
    private class StartScanOperation extends GattOperation {

        public StartScanOperation(Request request) {
            super(request);
        }

        @Override
        public void execute() {
            // Ends any previous scan and its timer first, so only one scan callback is registered
            // at a time and a new request takes over from an old one.
            stopLeScan();

            // Every result is sent as it arrives, so one startLeScan request gets many responses
            // on the same callback.
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    try {
                        Response response = buildScanResult(device, rssi, scanRecord);
                        request.getCallback().callback(response);
                    } catch (JSONException e) {
                        // should not happen
                    }
                }
            };
            BluetoothAdapter.getDefaultAdapter().startLeScan(leScanCallback);

            // For example {"timeout":5000} stops the scan after 5000 ms, while {"timeout":-1},
            // absent params or unparsable params fall back to 15000 ms.
            long timeout = 0;
            String rawParams = request.getRawParams();
            if (rawParams != null && !rawParams.isEmpty()) {
                try {
                    JSONObject params = new JSONObject(rawParams);
                    timeout = params.optLong(KEY_TIMEOUT, 0);
                } catch (JSONException e) {
                    Log.e(TAG, "Fail to parse params", e);
                }
            }
            if (timeout <= 0) {
                timeout = DEFAULT_SCAN_TIMEOUT;
            }
            // The timer is armed after the scan starts; when it fires, handleMessage calls
            // stopLeScan.
            handler.sendEmptyMessageDelayed(SCAN_TIMEOUT_MSG, timeout);
        }

        /**
         * uuids appears only when the device reports cached UUIDs; a null name makes
         * JSONObject.put leave the key out, so name can be absent from a result.
         */
        private Response buildScanResult(BluetoothDevice device, int rssi, byte[] scanRecord)
                throws JSONException {
            JSONObject json = new JSONObject();
            json.put(KEY_NAME, device.getName());
            json.put(KEY_ADDRESS, device.getAddress());
            ParcelUuid[] uuids = device.getUuids();
            if (uuids != null && uuids.length > 0) {
                JSONArray array = new JSONArray();
                for (ParcelUuid uuid : uuids) {
                    array.put(uuid.toString());
                }
                json.put(KEY_UUIDS, array);
            }
            json.put(KEY_RSSI, rssi);
            return new Response(json);
        }
    }

    // Succeeds at once when the adapter is on; otherwise it opens the system enable dialog and
    // waits for the activity result.
    private class EnableAdapterOperation extends GattOperation {
        EnableAdapterOperation(Request request) {
            super(request);
        }

        @Override
        public void execute() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter.isEnabled()) {
                succeed();
                return;
            }
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            Activity activity = request.getNativeInterface().getActivity();
            activity.startActivityForResult(intent, REQUEST_ENABLE_BLUETOOTH);
            // The listener reacts only to this feature's request code and removes itself after the
            // first matching result, whether the user accepted or refused.
            request.getNativeInterface().addLifecycleListener(
                    new LifecycleListener() {
                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                            if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
                                if (resultCode == Activity.RESULT_OK) {
                                    succeed();
                                } else {
                                    fail("enable fail");
                                }
                                request.getNativeInterface().removeLifecycleListener(this);
                            }
                        }
                    });
        }
    }

    // Makes sure the shared GATT is connected to the requested address, by reusing, reconnecting
    // or replacing it.
    private class ConnectOperation extends GattOperation {

        public ConnectOperation(Request request) {
            super(request);
        }

        @Override
        public void execute() {
            // A missing address or unparsable params is reported as an exception response, and the
            // chain stops without touching the current connection.
            String rawParams = request.getRawParams();
            final String address;
            try {
                JSONObject params = new JSONObject(rawParams);
                address = params.getString(KEY_ADDRESS_ALT);
            } catch (JSONException e) {
                Callback callback = request.getCallback();
                callback.callback(AbstractHybridFeature.getExceptionResponse(request, e));
                return;
            }

            // A connection to another address is closed, which nulls connectedGatt and sends
            // control into the new-connection branch below, so one GATT never serves two devices.
            if (connectedGatt != null) {
                BluetoothDevice device = connectedGatt.getDevice();
                String deviceAddress = device.getAddress();
                if (!deviceAddress.equals(address)) {
                    closeGatt();
                }
            }

            // Three outcomes: no GATT opens a new one, a known but disconnected GATT is
            // reconnected, and a connecting or connected GATT is left as it is. Both connect paths
            // reset servicesDiscovered because a fresh link needs its services discovered again.
            if (connectedGatt == null) {
                Activity activity = request.getNativeInterface().getActivity();
                connectedGatt = connectGatt(activity, address);
                Log.d(TAG, "connecting...");
                if (connectedGatt == null) {
                    fail("connect fail: no gatt");
                    return;
                }
                connectionState = STATE_CONNECTING;
                servicesDiscovered = false;
            } else if (connectionState == STATE_DISCONNECTED) {
                Log.d(TAG, "reconnecting...");
                if (!connectedGatt.connect()) {
                    fail("connect fail: unable to reconnect");
                    return;
                }
                connectionState = STATE_CONNECTING;
                servicesDiscovered = false;
            }

            // Until connected, a listener waits for the next state change for this address,
            // handles only that first one and then removes itself: disconnected fails the chain
            // and connected continues it. The dispatcher sets STATE_CONNECTED before forwarding,
            // so the next step already sees the new state.
            if (connectionState == STATE_CONNECTED) {
                succeed();
            } else {
                gattCallbacks.addCallback(
                        new BluetoothGattCallback() {
                            @Override
                            public void onConnectionStateChange(
                                    BluetoothGatt gatt, int status, int newState) {
                                if (gatt.getDevice().getAddress().equals(address)) {
                                    if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                                        fail("connect fail: status=" + status + ", state="
                                                + newState);
                                    } else if (newState == BluetoothGatt.STATE_CONNECTED) {
                                        succeed();
                                    }
                                    gattCallbacks.removeCallback(this);
                                }
                            }
                        });
            }
        }
    }

    // Skips discovery while the current connection already has its services; otherwise it asks the
    // platform to discover them and waits for the result.
    private class DiscoverServicesOperation extends GattOperation {

        public DiscoverServicesOperation(Request request) {
            super(request);
        }

        @Override
        public void execute() {
            if (servicesDiscovered) {
                succeed();
            } else {
                // The GATT is captured so the listener accepts results only from the connection
                // discovery was started on, not from one that replaced it in the meantime.
                final BluetoothGatt connected = connectedGatt;
                if (!connected.discoverServices()) {
                    fail("discover fail: unable to discover");
                } else {
                    gattCallbacks.addCallback(
                            new BluetoothGattCallback() {
                                @Override
                                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                                    if (connected == gatt) {
                                        if (status == BluetoothGatt.GATT_SUCCESS) {
                                            servicesDiscovered = true;
                                            succeed();
                                        } else {
                                            fail("discover fail: status=" + status);
                                        }
                                        gattCallbacks.removeCallback(this);
                                    }
                                }
                            });
                }
            }
        }

        /**
         * As the last step of a chain it answers with the service tree instead of bare success; in
         * the middle of a chain it continues to the next step as usual.
         */
        @Override
        protected void succeed() {
            if (next != null) {
                super.succeed();
            } else {
                try {
                    request.getCallback().callback(buildServicesResponse());
                } catch (JSONException e) {
                    request.getCallback().callback(AbstractHybridFeature.getExceptionResponse(request, e));
                }
            }
        }

        /**
         * Builds nested arrays of services, their characteristics and their descriptors, each
         * entry keyed by uuid, with type, permissions, properties and writeType as raw platform
         * integers, e.g.
         * {"services":[{"uuid":"…","type":0,"characteristics":[{"uuid":"…","permissions":0,"properties":2,"writeType":2,"descriptors":[]}]}]}.
         * Each child object is added to its array before it is filled, which works because the
         * array holds the same object.
         */
        private Response buildServicesResponse() throws JSONException {
            JSONObject json = new JSONObject();

            JSONArray svcArr = new JSONArray();
            json.put(KEY_SERVICES, svcArr);

            for (BluetoothGattService svc : connectedGatt.getServices()) {
                JSONObject svcJson = new JSONObject();
                svcArr.put(svcJson);
                svcJson.put(KEY_UUID, svc.getUuid().toString());
                svcJson.put(KEY_TYPE, svc.getType());

                JSONArray charArr = new JSONArray();
                svcJson.put(KEY_CHARACTERISTICS, charArr);
                for (BluetoothGattCharacteristic chr : svc.getCharacteristics()) {
                    JSONObject chrJson = new JSONObject();
                    charArr.put(chrJson);
                    chrJson.put(KEY_UUID, chr.getUuid().toString());
                    chrJson.put(KEY_PERMISSIONS, chr.getPermissions());
                    chrJson.put(KEY_PROPERTIES, chr.getProperties());
                    chrJson.put(KEY_WRITE_TYPE, chr.getWriteType());

                    JSONArray descArr = new JSONArray();
                    chrJson.put(KEY_DESCRIPTORS, descArr);
                    for (BluetoothGattDescriptor desc : chr.getDescriptors()) {
                        JSONObject descJson = new JSONObject();
                        descArr.put(descJson);
                        descJson.put(KEY_UUID, desc.getUuid().toString());
                        descJson.put(KEY_PERMISSIONS, desc.getPermissions());
                    }
                }
            }
            return new Response(json);
        }
    }

    // Reads one characteristic and answers with its value Base64-encoded without line breaks; for
    // example the bytes 0x01 0x02 are returned as {"value":"AQI="}.
    private class ReadCharacteristicOperation extends GattOperation {

        public ReadCharacteristicOperation(Request request) {
            super(request);
        }

        @Override
        public void execute() {
            // When findCharacteristic returns null it has already answered the request, so nothing
            // more is done here.
            BluetoothGattCharacteristic characteristic = findCharacteristic(request);
            if (characteristic != null) {
                if (!connectedGatt.readCharacteristic(characteristic)) {
                    fail("read fail: unable to read");
                } else {
                    // The listener is added only after the platform accepts the read; it matches
                    // results by characteristic UUID alone and removes itself after the first
                    // match.
                    gattCallbacks.addCallback(
                            new BluetoothGattCallback() {
                                @Override
                                public void onCharacteristicRead(
                                        BluetoothGatt gatt,
                                        BluetoothGattCharacteristic readCharacteristic,
                                        int status) {
                                    if (readCharacteristic != null &&
                                            readCharacteristic.getUuid().equals(characteristic.getUuid())) {
                                        if (status == BluetoothGatt.GATT_SUCCESS) {
                                            String value = Base64.encodeToString(readCharacteristic.getValue(),
                                                    Base64.NO_WRAP);
                                            JSONObject response = new JSONObject();
                                            try {
                                                response.put(KEY_VALUE_OUT, value);
                                            } catch (JSONException e) {
                                                // ignore
                                            }
                                            request.getCallback().callback(new Response(response));
                                        } else {
                                            fail("read fail: status=" + status);
                                        }
                                        gattCallbacks.removeCallback(this);
                                    }
                                }
                            });
                }
            }
        }
    }

    // Decodes the Base64 value from the params into the characteristic, then writes it; for
    // example "AQI=" writes the bytes 0x01 0x02.
    private class WriteCharacteristicOperation extends GattOperation {

        public WriteCharacteristicOperation(Request request) {
            super(request);
        }

        @Override
        public void execute() {
            final BluetoothGattCharacteristic characteristic = findCharacteristic(request);
            if (characteristic != null) {
                String value = null;
                try {
                    JSONObject params = new JSONObject(request.getRawParams());
                    value = params.getString(KEY_VALUE);
                    // A missing value or invalid Base64 is reported as an exception response, and
                    // no write is issued.
                    characteristic.setValue(Base64.decode(value, Base64.NO_WRAP));
                } catch (JSONException | IllegalArgumentException e) {
                    Callback callback = request.getCallback();
                    callback.callback(getExceptionResponse(request, e));
                    return;
                }
                if (!connectedGatt.writeCharacteristic(characteristic)) {
                    fail("write fail: unable to write");
                } else {
                    // As with the read, the listener matches by characteristic UUID, answers plain
                    // success on GATT_SUCCESS, and removes itself after the first match.
                    gattCallbacks.addCallback(
                            new BluetoothGattCallback() {
                                @Override
                                public void onCharacteristicWrite(
                                        BluetoothGatt gatt,
                                        BluetoothGattCharacteristic writtenCharacteristic,
                                        int status) {
                                    if (writtenCharacteristic != null &&
                                            writtenCharacteristic.getUuid().equals(characteristic.getUuid())) {
                                        if (status == BluetoothGatt.GATT_SUCCESS) {
                                            request.getCallback().callback(Response.SUCCESS);
                                        } else {
                                            fail("write fail: status=" + status);
                                        }
                                        gattCallbacks.removeCallback(this);
                                    }
                                }
                            });
                }
            }
        }
    }

    // The one callback handed to the platform; it keeps the shared connection state current and
    // forwards every event to the listeners that pending steps register. The list is guarded by
    // the dispatcher's lock, and each event walks a copy taken under that lock, so a listener may
    // remove itself during delivery. A listener added during delivery, for example by a step that
    // succeed starts, sees only later events.
    private class GattCallbackDispatcher extends BluetoothGattCallback {
        private List<BluetoothGattCallback> callbacks = new ArrayList<>();

        public synchronized void addCallback(BluetoothGattCallback callback) {
            callbacks.add(callback);
        }

        public synchronized void removeCallback(BluetoothGattCallback callback) {
            callbacks.remove(callback);
        }

        public synchronized void clearCallbacks() {
            callbacks.clear();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange: status=" + status + ", newState="
                    + newState);
            // State changes only for events from the current connectedGatt and before listeners
            // run, so a step continuing from a connected event already sees STATE_CONNECTED;
            // events from a replaced GATT still reach the listeners, which filter on their own.
            if (newState == BluetoothProfile.STATE_DISCONNECTED &&
                    gatt == connectedGatt) {
                Log.d(TAG, "onConnectionStateChange: disconnect");
                disconnectDevice();
            } else if (newState == BluetoothProfile.STATE_CONNECTED &&
                    gatt == connectedGatt) {
                Log.d(TAG, "onConnectionStateChange: connected");
                connectionState = STATE_CONNECTED;
                servicesDiscovered = false;
            }
            List<BluetoothGattCallback> list = null;
            synchronized (this) {
                list = new ArrayList<>(callbacks);
            }
            for (BluetoothGattCallback callback : list) {
                callback.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            List<BluetoothGattCallback> list = null;
            synchronized (this) {
                list = new ArrayList<>(callbacks);
            }
            for (BluetoothGattCallback callback : list) {
                callback.onServicesDiscovered(gatt, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicRead: uuid=" + characteristic.getUuid() + ", status=" + status);

            List<BluetoothGattCallback> list = null;
            synchronized (this) {
                list = new ArrayList<>(callbacks);
            }
            for (BluetoothGattCallback callback : list) {
                callback.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicWrite: uuid=" + characteristic.getUuid() + ", status=" + status);

            List<BluetoothGattCallback> list = null;
            synchronized (this) {
                list = new ArrayList<>(callbacks);
            }
            for (BluetoothGattCallback callback : list) {
                callback.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        /**
         * Forwarded in the same way as the other events, using a snapshot of the listener list
         * taken under the lock.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "onCharacteristicChanged: uuid=" + characteristic.getUuid());

            List<BluetoothGattCallback> list = null;
            synchronized (this) {
                list = new ArrayList<>(callbacks);
            }
            for (BluetoothGattCallback callback : list) {
                callback.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                     int status) {
            Log.d(TAG, "onDescriptorRead: uuid=" + descriptor.getUuid() + ", status=" + status);

            List<BluetoothGattCallback> list = null;
            synchronized (this) {
                list = new ArrayList<>(callbacks);
            }
            for (BluetoothGattCallback callback : list) {
                callback.onDescriptorRead(gatt, descriptor, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            Log.d(TAG, "onDescriptorWrite: uuid=" + descriptor.getUuid() + ", status=" + status);

            List<BluetoothGattCallback> list = null;
            synchronized (this) {
                list = new ArrayList<>(callbacks);
            }
            for (BluetoothGattCallback callback : list) {
                callback.onDescriptorWrite(gatt, descriptor, status);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            List<BluetoothGattCallback> list = null;
            synchronized (this) {
                list = new ArrayList<>(callbacks);
            }
            for (BluetoothGattCallback callback : list) {
                callback.onReliableWriteCompleted(gatt, status);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            List<BluetoothGattCallback> list = null;
            synchronized (this) {
                list = new ArrayList<>(callbacks);
            }
            for (BluetoothGattCallback callback : list) {
                callback.onReadRemoteRssi(gatt, rssi, status);
            }
        }
    }
}
