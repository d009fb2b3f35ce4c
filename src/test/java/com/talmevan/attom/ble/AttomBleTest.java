/*
 * Tests AttomBle, a static bridge that turns Bluetooth LE scanning, linking and sensor readings
 * into tab-separated text lines which poll() drains as one newline-joined string. Robolectric
 * shadows play the adapter, the LE scanner and each GATT link, and tests feed events straight into
 * the callbacks AttomBle registered with them. Because AttomBle keeps its state between tests,
 * setUp initializes it on a fresh activity and drains pending events, and tearDown stops scans and
 * drops links. The helpers build advertising records and one-characteristic services, and connect
 * an address the way a caller would.
 */
package com.talmevan.attom.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

// The test plays the sensor: Robolectric's Bluetooth shadows stand in for the radio.
@RunWith(RobolectricTestRunner.class)
public class AttomBleTest {
  /**
   * Default sensor address; tests that need a second link use other addresses so each one is
   * tracked separately.
   */
  private static final String ADDR = "AA:BB:CC:DD:EE:01";
  /**
   * These property bits decide whether AttomBle writes the notification or the indication enable
   * value.
   */
  private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
  private static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;

  private Activity activity;
  private BluetoothAdapter adapter;

  @Before
  public void setUp() {
    // The activity only serves as the Context for init and for the BluetoothManager lookup.
    activity = Robolectric.buildActivity(Activity.class).get();
    adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    // With the adapter on, state() reports "on" and startScan can succeed; tests needing it off
    // switch it themselves.
    shadowOf(adapter).setEnabled(true);
    AttomBle.init(activity);
    // Draining here means a test's first poll sees only its own events, as pollDrainsEventsInOrder
    // checks with null.
    AttomBle.poll();
  }

  @After
  public void tearDown() {
    // AttomBle's state is static; leave no scan or link to the next test.
    AttomBle.stopScan();
    AttomBle.disconnectAll();
    idle();
  }

  /**
   * Runs every task queued on the main looper; the links and closes that connect and disconnect
   * cause only show up after it.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static UUID uuid(int id) {
    // Expands a 16-bit assigned number onto the Bluetooth base UUID, e.g. 0x2902 gives
    // 00002902-0000-1000-8000-00805f9b34fb; AttomBle reports these as four lower-case hex digits.
    return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
  }

  // Advertising data: the 16-bit service UUIDs, then the complete name if there is one.
  private ScanResult result(String address, String name, int... services) {
    // The service list takes a length byte, a type byte and two bytes per UUID, and a name adds
    // two header bytes plus its characters; "Strap" with no services needs 2 + 0 + 7 = 9 bytes.
    byte[] adv = new byte[2 + services.length * 2 + (name == null ? 0 : 2 + name.length())];
    // An AD length counts the type byte plus data, so three UUIDs give 1 + 6 = 7.
    adv[0] = (byte) (1 + services.length * 2);
    adv[1] = 0x03;
    for (int i = 0; i < services.length; i++) {
      // UUIDs are little-endian: 0x1826 is stored as 0x26 then 0x18.
      adv[2 + i * 2] = (byte) services[i];
      adv[3 + i * 2] = (byte) (services[i] >> 8);
    }
    if (name != null) {
      int at = 2 + services.length * 2;
      adv[at] = (byte) (1 + name.length());
      adv[at + 1] = 0x09;
      System.arraycopy(name.getBytes(), 0, adv, at + 2, name.length());
    }
    // The RSSI of -60 is the value every expected scan line carries.
    return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(adv), -60, 0);
  }

  /**
   * The 0x2902 descriptor is the client configuration AttomBle writes to subscribe to the
   * characteristic.
   */
  private static BluetoothGattService service(int service, int characteristic, int properties) {
    BluetoothGattService s = new BluetoothGattService(uuid(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(characteristic), properties, 0);
    c.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), 0));
    s.addCharacteristic(c);
    return s;
  }

  private BluetoothGatt link(String address) {
    List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
    // The newest GATT the shadow recorded for the address, so after a reconnect this is the new
    // link.
    return gatts.get(gatts.size() - 1);
  }

  // connect() as the game calls it, then the sensor accepts the link with these services.
  private BluetoothGatt connect(String address, BluetoothGattService... services) {
    AttomBle.connect(address);
    idle();
    BluetoothGatt gatt = link(address);
    // Services are added before the link is reported so the discovery that follows finds them.
    for (BluetoothGattService s : services) shadowOf(gatt).addDiscoverableService(s);
    shadowOf(gatt).notifyConnection(address);
    idle();
    return gatt;
  }

  @Test
  public void reportsAdapterState() {
    assertEquals("on", AttomBle.state());
    shadowOf(adapter).setEnabled(false);
    assertEquals("off", AttomBle.state());
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    // When Bluetooth is unsupported, init reports "unsupported" as its result.
    assertEquals("unsupported", AttomBle.init(activity));
  }

  @Test
  public void pollDrainsEventsInOrder() {
    assertNull(AttomBle.poll());
    // A bad address gives an error, then a final disconnected.
    AttomBle.connect("bad");
    idle();
    String[] lines = AttomBle.poll().split("\n");
    assertEquals(2, lines.length);
    assertTrue(lines[0].startsWith("error\tconnect bad: "));
    assertEquals("conn\tbad\tdisconnected", lines[1]);
    assertNull(AttomBle.poll());
  }

  @Test
  public void scansForSensors() {
    shadowOf(adapter).setEnabled(false);
    // Scanning is refused while the adapter is off.
    assertFalse(AttomBle.startScan());
    shadowOf(adapter).setEnabled(true);
    ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
    // The name traces to "Bike 1": the leading tab and trailing space are dropped and the newline
    // becomes a space. Flags come from known services (0x1826 gives F, 0x180D gives H), and every
    // UUID is listed in advertised order.
    scanner.addScanResult(result(ADDR, "\tBike\n1 ", 0x1826, 0x180D, 0x1234));
    assertTrue(AttomBle.startScan());
    // A second start while scanning still succeeds, and the device is reported only once.
    assertTrue(AttomBle.startScan());
    assertEquals("scan\t" + ADDR + "\t-60\tF,H\tBike 1\t1826,180d,1234", AttomBle.poll());
    AttomBle.stopScan();
    // Stopping unregisters AttomBle's callback from the scanner.
    assertTrue(scanner.getScanCallbacks().isEmpty());
  }

  @Test
  public void scanFiltersBatchesAndRestartsAfterFailure() {
    ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
    assertTrue(AttomBle.startScan());
    ScanCallback callback = scanner.getScanCallbacks().iterator().next();
    // The result with neither a recognised service nor a name (02) is dropped, while a name alone
    // (04) gives empty flag and UUID fields.
    callback.onBatchScanResults(Arrays.asList(
        result("AA:BB:CC:DD:EE:02", null, 0x1234),
        result("AA:BB:CC:DD:EE:03", null, 0x1818),
        result("AA:BB:CC:DD:EE:04", "Strap")));
    assertEquals("scan\tAA:BB:CC:DD:EE:03\t-60\tC\t\t1818\n"
        + "scan\tAA:BB:CC:DD:EE:04\t-60\t\tStrap\t", AttomBle.poll());

    callback.onScanFailed(2);
    // The scanner's error code is passed through as is.
    assertEquals("error\tscan failed: 2", AttomBle.poll());
    // A fresh scan reports the sensor again.
    scanner.addScanResult(result(ADDR, null, 0x180D));
    assertTrue(AttomBle.startScan());
    assertEquals("scan\t" + ADDR + "\t-60\tH\t\t180d", AttomBle.poll());
  }

  @Test
  public void connectsAndStreamsReadings() {
    BluetoothGatt gatt = connect(ADDR, service(0x1826, 0x2AD2, NOTIFY));
    assertEquals("conn\t" + ADDR + "\tconnected", AttomBle.poll());
    // With NOTIFY present, subscribing writes the notification enable value to 0x2902.
    assertTrue(Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes()));

    BluetoothGattCharacteristic c = gatt.getService(uuid(0x1826)).getCharacteristic(uuid(0x2AD2));
    BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
    // Values are reported as lower-case hex, two digits per byte.
    callback.onCharacteristicChanged(gatt, c, new byte[] {0x0a, (byte) 0xff});
    // The older form reads the value from the characteristic.
    c.setValue(new byte[0]);
    callback.onCharacteristicChanged(gatt, c);
    // An empty value leaves the last field empty.
    assertEquals("data\t" + ADDR + "\t2ad2\t0aff\ndata\t" + ADDR + "\t2ad2\t", AttomBle.poll());
  }

  @Test
  public void indicatesOnlyWhenNotifyIsMissing() {
    BluetoothGatt gatt = connect(ADDR, service(0x1818, 0x2A63, INDICATE));
    assertTrue(Arrays.equals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes()));
    // A second address is needed because ADDR is already tracked; with both bits set, notify wins.
    gatt = connect("AA:BB:CC:DD:EE:02", service(0x1818, 0x2A63, INDICATE | NOTIFY));
    assertTrue(Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes()));
  }

  @Test
  public void subscribesInOrderPastRefusedAndFailedWrites() {
    BluetoothGattService ftms = service(0x1826, 0x2AD2, NOTIFY);
    BluetoothGattCharacteristic bike = ftms.getCharacteristic(uuid(0x2AD2));
    // A descriptor with no characteristic is one the stack refuses to write.
    bike.getDescriptors().clear();
    bike.getDescriptors().add(new BluetoothGattDescriptor(uuid(0x2902), 0));
    // Errors arrive in the order 2ad2, 2a63, 2a37 whatever the discovery order, and a refused or
    // failed write does not stop the next subscription.
    BluetoothGatt gatt = connect(ADDR, service(0x180D, 0x2A37, NOTIFY), service(0x1818, 0x2A63, NOTIFY), ftms);
    AttomBle.poll();
    // Discovery again, with a sensor that fails every write it accepts.
    final BluetoothGattCallback real = shadowOf(gatt).getGattCallback();
    // This wrapper passes discovery on unchanged but reports every descriptor write as
    // GATT_FAILURE (257).
    shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
      @Override
      public void onServicesDiscovered(BluetoothGatt g, int status) {
        real.onServicesDiscovered(g, status);
      }

      @Override
      public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        real.onDescriptorWrite(g, d, BluetoothGatt.GATT_FAILURE);
      }
    });
    // The shadow reruns discovery through the wrapper, so AttomBle subscribes a second time.
    gatt.discoverServices();
    assertEquals("error\tcan't enable 2ad2 on " + ADDR + "\n"
        + "error\tenabling 2a63 on " + ADDR + " failed: 257\n"
        + "error\tenabling 2a37 on " + ADDR + " failed: 257", AttomBle.poll());
  }

  @Test
  public void reportsDiscoveryErrors() {
    BluetoothGatt gatt = connect(ADDR, service(0x180D, 0x2A37, NOTIFY));
    AttomBle.poll();
    // A failed status still subscribes to what was found, so no second error follows.
    shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, 129);
    assertEquals("error\tservice discovery on " + ADDR + " failed: 129", AttomBle.poll());

    connect("AA:BB:CC:DD:EE:02", service(0x180D, 0x2A38, NOTIFY));
    // 0x2A38 is not a characteristic AttomBle subscribes to, so the link reports no measurements.
    assertEquals("conn\tAA:BB:CC:DD:EE:02\tconnected\n"
        + "error\tno sensor measurements on AA:BB:CC:DD:EE:02", AttomBle.poll());
  }

  @Test
  public void disconnectsAndReconnects() {
    // A tracked address is not connected twice; this link waits on the sensor.
    AttomBle.connect(ADDR);
    AttomBle.connect(ADDR);
    idle();
    // The second connect for ADDR made no new GATT.
    assertEquals(1, shadowOf(adapter.getRemoteDevice(ADDR)).getBluetoothGatts().size());
    BluetoothGatt first = link(ADDR);
    BluetoothGatt second = connect("AA:BB:CC:DD:EE:02");
    AttomBle.poll();
    AttomBle.disconnect(ADDR);
    idle();
    // Disconnecting closes even a link the sensor never accepted.
    assertTrue(shadowOf(first).isClosed());
    assertEquals("conn\t" + ADDR + "\tdisconnected", AttomBle.poll());
    AttomBle.disconnectAll();
    idle();
    assertTrue(shadowOf(second).isClosed());
    // Only the end is checked, since disconnectAll may report other lines first.
    assertTrue(AttomBle.poll().endsWith("conn\tAA:BB:CC:DD:EE:02\tdisconnected"));

    // The sensor drops the link: it is closed, and the address can be connected again.
    BluetoothGatt dropped = connect(ADDR);
    AttomBle.poll();
    shadowOf(dropped).notifyDisconnection(ADDR);
    // A drop closes the link without any call from the test.
    assertTrue(shadowOf(dropped).isClosed());
    assertEquals("conn\t" + ADDR + "\tdisconnected", AttomBle.poll());
    // Reconnecting opens a new GATT rather than reusing the closed one.
    assertTrue(connect(ADDR) != dropped);
  }
}
