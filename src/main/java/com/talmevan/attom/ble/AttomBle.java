/*
 * Bridges Android Bluetooth LE to a polling caller: scan results, connection changes, errors and
 * sensor notifications are all pushed as tab-separated strings onto one concurrent queue that
 * poll() drains. init must run first, because it sets the context and adapter that scanning,
 * connecting and the GATT callbacks rely on. connect, disconnect and service discovery are posted
 * to the main looper. Open connections and per-device subscription queues live in shared maps
 * keyed by device address. After discovery, each device's known measurement characteristics are
 * subscribed one at a time, with each descriptor-write callback starting the next, and later
 * notifications arrive as hex-encoded data events.
 */
package com.talmevan.attom.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Bluetooth LE side of the Attom.
 *
 * One native event channel. Callers poll {@link #poll()} and get the whole pending queue as
 * one string. BLE payloads are hex strings so delimiters can't collide with content; the
 * device name is scrubbed of separators first.
 *
 * Events (tab-separated, joined with newlines):
 *   scan\t<address>\t<rssi>\t<svc>\t<name>\t<advertised-uuids>
 *   conn\t<address>\tconnected | disconnected
 *   data\t<address>\t<uuid-16bit>\t<hex>
 *   error\t<message>
 */
public final class AttomBle {
  private AttomBle() {}

  // GATT / advertised UUIDs (16-bit short form, expanded against the BT base UUID).
  private static final UUID FTMS = uuid16(0x1826);
  private static final UUID CYCLING_POWER = uuid16(0x1818);
  private static final UUID HEART_RATE = uuid16(0x180D);

  private static final UUID INDOOR_BIKE_DATA = uuid16(0x2AD2);
  private static final UUID POWER_MEASUREMENT = uuid16(0x2A63);
  private static final UUID HEART_RATE_MEASUREMENT = uuid16(0x2A37);
  /**
   * Descriptor that enableNext writes to make the device actually send notifications or
   * indications.
   */
  private static final UUID CCCD = uuid16(0x2902);

  /**
   * connect, disconnect and discoverServices are all posted here, so GATT setup and teardown run
   * on the main looper thread rather than on the caller's thread or a callback thread.
   */
  private static final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Written from scan and GATT callback threads and from callers, and drained by poll, so a
   * lock-free concurrent queue lets adds and drains interleave.
   */
  private static final ConcurrentLinkedQueue<String> events = new ConcurrentLinkedQueue<>();
  /**
   * At most one open GATT per address; an entry blocks a second connect to the same address, and
   * whichever of disconnect() or the disconnect callback removes the entry is the one that closes
   * it.
   */
  private static final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();
  /**
   * Characteristics still awaiting subscription per address; replaced on each discovery and
   * dropped on disconnect, which halts the enableNext chain.
   */
  private static final Map<String, Queue<BluetoothGattCharacteristic>> pending = new ConcurrentHashMap<>();

  private static Context ctx;
  private static BluetoothAdapter adapter;
  /**
   * Set by startScan and cleared by stopScan or onScanFailed; it keeps repeated startScan calls
   * from registering the callback twice.
   */
  private static boolean scanning;

  /**
   * Fills the id as four lowercase hex digits into the base UUID, e.g. 0x180D becomes
   * 0000180d-0000-1000-8000-00805f9b34fb.
   */
  private static UUID uuid16(int id) {
    return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
  }

  private static int shortId(UUID u) {
    // Takes bits 32 to 47, the xxxx in 0000xxxx-..., so the UUID for 0x2A37 gives 0x2A37; for any
    // other 128-bit UUID it returns those same 16 bits without checking the rest.
    return (int) ((u.getMostSignificantBits() >> 32) & 0xffffL);
  }

  private static void post(String event) {
    events.add(event);
  }

  /** One-time wiring. Returns the current adapter state. */
  public static String init(Activity activity) {
    ctx = activity.getApplicationContext();
    BluetoothManager mgr = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
    // A null manager leaves adapter null, which state reports as "unsupported" and which makes
    // scanning, connecting and stopScan return without acting.
    adapter = mgr != null ? mgr.getAdapter() : null;
    return state();
  }

  /** "unsupported" / "off" / "on". */
  public static String state() {
    if (adapter == null) return "unsupported";
    return adapter.isEnabled() ? "on" : "off";
  }

  /** Drain everything pending, newline-joined. Returns null when the queue is empty. */
  public static String poll() {
    // The builder is created lazily so an empty queue yields null rather than an empty string;
    // newlines go only between events, e.g. events "a" and "b" give "a\nb".
    StringBuilder sb = null;
    String ev;
    while ((ev = events.poll()) != null) {
      if (sb == null) sb = new StringBuilder();
      else sb.append('\n');
      sb.append(ev);
    }
    return sb == null ? null : sb.toString();
  }

  public static boolean startScan() {
    // Bluetooth off or absent gives false; an active scan gives true without registering again.
    if (adapter == null || !adapter.isEnabled()) return false;
    if (scanning) return true;
    try {
      BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
      // The scanner can be null while the adapter is turning off.
      if (scanner == null) return false;
      // No ScanFilter: report() tags which sensor services each device advertises.
      scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
      scanning = true;
      return true;
    } catch (SecurityException e) {
      // A missing runtime permission surfaces as an error event and leaves scanning false.
      post("error\tscan: " + e.getMessage());
      return false;
    }
  }

  public static void stopScan() {
    if (!scanning || adapter == null) return;
    // The flag is cleared before stopping, so even if stopScan throws, a later startScan is not
    // blocked.
    scanning = false;
    try {
      BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
      if (scanner != null) scanner.stopScan(scanCallback);
    } catch (SecurityException | IllegalStateException e) {
      post("error\tstop scan: " + e.getMessage());
    }
  }

  public static void connect(final String address) {
    main.post(new Runnable() {
      public void run() {
        // Checked inside the runnable on the main thread, so a second connect for the same address
        // sees the first one's entry once connectGatt has returned a GATT.
        if (adapter == null || gatts.containsKey(address)) return;
        try {
          BluetoothDevice device = adapter.getRemoteDevice(address);
          // autoConnect false requests a direct connection over LE only; the outcome arrives in
          // gattCallback.onConnectionStateChange.
          BluetoothGatt gatt = device.connectGatt(ctx, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
          if (gatt != null) gatts.put(address, gatt);
        } catch (IllegalArgumentException | SecurityException e) {
          // A malformed address makes getRemoteDevice throw; the following disconnected event
          // tells the caller the attempt has ended.
          post("error\tconnect " + address + ": " + e.getMessage());
          post("conn\t" + address + "\tdisconnected");
        }
      }
    });
  }

  public static void disconnect(final String address) {
    main.post(new Runnable() {
      public void run() {
        // Removing the entry first means a late disconnect callback finds nothing in gatts and
        // does not close the GATT a second time.
        BluetoothGatt gatt = gatts.remove(address);
        pending.remove(address);
        if (gatt == null) return;
        try {
          gatt.disconnect();
          gatt.close();
        } catch (SecurityException e) {
          post("error\tdisconnect: " + e.getMessage());
        }

        // close() unregisters the callback, so report the disconnect here.
        post("conn\t" + address + "\tdisconnected");
      }
    });
  }

  public static void disconnectAll() {
    // Iterates over a copy of the addresses; each disconnect only posts a runnable, and the
    // removals happen later on the main looper.
    for (String address : new ArrayList<>(gatts.keySet())) disconnect(address);
  }

  private static final ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int type, ScanResult result) {
      report(result);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
      for (ScanResult r : results) report(r);
    }

    @Override
    public void onScanFailed(int errorCode) {
      // Resetting the flag lets startScan retry; the code is the raw ScanCallback failure
      // constant.
      scanning = false;
      post("error\tscan failed: " + errorCode);
    }
  };

  private static void report(ScanResult result) {
    ScanRecord record = result.getScanRecord();
    // The advertised name is preferred; the device's own name is the fallback, and a
    // SecurityException there leaves the name null.
    String name = record != null ? record.getDeviceName() : null;
    if (name == null) {
      try {
        name = result.getDevice().getName();
      } catch (SecurityException ignored) {
      }
    }
    // svc: one letter per known sensor service the device advertises.
    // services: every advertised UUID in 16-bit form.
    StringBuilder svc = new StringBuilder();
    StringBuilder services = new StringBuilder();
    List<ParcelUuid> uuids = record != null ? record.getServiceUuids() : null;
    if (uuids != null) for (ParcelUuid pu : uuids) {
      UUID uuid = pu.getUuid();
      if (services.length() > 0) services.append(',');
      services.append(String.format("%04x", shortId(uuid)));
      // Example: a device advertising 0x180D then 0x1826 gives svc "H,F" and services "180d,1826",
      // in advertised order.
      String key = uuid.equals(FTMS) ? "F"
          : uuid.equals(CYCLING_POWER) ? "C"
          : uuid.equals(HEART_RATE) ? "H"
          : null;
      if (key != null) {
        if (svc.length() > 0) svc.append(',');
        svc.append(key);
      }
    }
    // Skip devices that advertise no known sensor service and no name.
    if (svc.length() == 0 && (name == null || name.isEmpty())) return;
    // Each advertisement seen produces an event, so the same device is reported repeatedly with
    // fresh RSSI.
    post("scan\t" + result.getDevice().getAddress() + "\t" + result.getRssi()
        + "\t" + svc + "\t" + clean(name) + "\t" + services);
  }

  // Field delimiters are \t and \n; strip both from plain-text fields so they can't
  // corrupt the framing.
  private static String clean(String s) {
    if (s == null) return "";
    // e.g. " Bike\t1\n" becomes "Bike 1".
    return s.replace('\t', ' ').replace('\n', ' ').trim();
  }

  private static final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
      String address = gatt.getDevice().getAddress();
      if (newState == BluetoothProfile.STATE_CONNECTED) {
        // The connected event precedes discovery; subscriptions only start once
        // onServicesDiscovered runs.
        post("conn\t" + address + "\tconnected");
        // Run discoverServices on the main looper, off the binder thread.
        main.post(new Runnable() {
          public void run() {
            try {
              gatt.discoverServices();
            } catch (SecurityException e) {
              post("error\tdiscover: " + e.getMessage());
            }
          }
        });
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        // Dropping the queue makes any late onDescriptorWrite find nothing, so enableNext stops
        // for this device.
        pending.remove(address);
        // Close only when this callback removed the entry; if disconnect() got there first, it has
        // already closed the GATT.
        if (gatts.remove(address) != null) {
          try {
            gatt.close();
          } catch (SecurityException ignored) {
          }
        }
        post("conn\t" + address + "\tdisconnected");
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      String address = gatt.getDevice().getAddress();
      // Processing continues after a failure; the service lookups then decide whether anything can
      // be subscribed.
      if (status != BluetoothGatt.GATT_SUCCESS) {
        post("error\tservice discovery on " + address + " failed: " + status);
      }

      // Subscriptions are made in this order: indoor bike data, power, then heart rate.
      Queue<BluetoothGattCharacteristic> queue = new LinkedList<>();
      BluetoothGattService ftms = gatt.getService(FTMS);
      if (ftms != null) add(queue, ftms, INDOOR_BIKE_DATA);
      BluetoothGattService cp = gatt.getService(CYCLING_POWER);
      if (cp != null) add(queue, cp, POWER_MEASUREMENT);
      BluetoothGattService hr = gatt.getService(HEART_RATE);
      if (hr != null) add(queue, hr, HEART_RATE_MEASUREMENT);

      if (queue.isEmpty()) post("error\tno sensor measurements on " + address);
      pending.put(address, queue);
      // Starts the chain; only one descriptor write is in flight per device, since the next begins
      // only from onDescriptorWrite or a synchronous skip.
      enableNext(gatt);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      if (status != BluetoothGatt.GATT_SUCCESS) {
        post("error\tenabling " + String.format("%04x", shortId(descriptor.getCharacteristic().getUuid()))
            + " on " + gatt.getDevice().getAddress() + " failed: " + status);
      }
      // Runs on failure too, so one rejected subscription does not stop the rest.
      enableNext(gatt); // walk the queue one subscription at a time
    }

    @Override // API 33+
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
      // Newer callbacks pass the value directly, while the older overload below reads it from the
      // characteristic; both end in data.
      data(gatt, c, value);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
      data(gatt, c, c.getValue());
    }
  };

  private static void add(Queue<BluetoothGattCharacteristic> queue, BluetoothGattService service, UUID uuid) {
    if (service == null) return;
    BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
    // A service lacking the expected characteristic adds nothing to the queue.
    if (c != null) queue.add(c);
  }

  // Subscribe to the next characteristic in the queue; the pump resumes in onDescriptorWrite.
  private static void enableNext(BluetoothGatt gatt) {
    Queue<BluetoothGattCharacteristic> queue = pending.get(gatt.getDevice().getAddress());
    BluetoothGattCharacteristic c = queue != null ? queue.poll() : null;
    if (c == null) return;

    try {
      // This enables delivery locally; the CCCD write below is what asks the device to send.
      gatt.setCharacteristicNotification(c, true);
      BluetoothGattDescriptor cccd = c.getDescriptor(CCCD);
      if (cccd == null) {
        // Without a CCCD no write happens and no onDescriptorWrite will resume the chain, so it
        // moves on directly.
        enableNext(gatt);
        return;
      }
      // Indications are chosen only when the characteristic supports indicate but not notify;
      // every other case, including neither bit set, gets notifications.
      byte[] value = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
          && (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
          ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
          : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
      cccd.setValue(value);
      // A false return means no callback will come, so the chain advances synchronously here.
      if (!gatt.writeDescriptor(cccd)) {
        post("error\tcan't enable " + String.format("%04x", shortId(c.getUuid())) + " on " + gatt.getDevice().getAddress());
        enableNext(gatt); // don't let one refusal stall the rest
      }
    } catch (SecurityException e) {
      // This ends the chain for the device; characteristics still queued stay unsubscribed.
      post("error\tsubscribe: " + e.getMessage());
    }
  }

  private static final char[] HEX = "0123456789abcdef".toCharArray();

  // Hex-encode the payload so it can't collide with the event delimiters.
  private static void data(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
    if (value == null) return;
    // Two characters per byte, high nibble first, e.g. bytes 0x00, 0x5A become "005a".
    char[] hex = new char[value.length * 2];
    for (int i = 0; i < value.length; i++) {
      int b = value[i] & 0xFF;
      hex[i * 2] = HEX[b >> 4];
      hex[i * 2 + 1] = HEX[b & 0x0F];
    }
    // The characteristic is reported by its 16-bit id, e.g. 2a37 for heart rate measurement.
    post("data\t" + gatt.getDevice().getAddress() + "\t"
        + String.format("%04x", shortId(c.getUuid())) + "\t" + new String(hex));
  }
}
