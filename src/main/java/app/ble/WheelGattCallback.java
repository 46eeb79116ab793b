/*
 * Receives Android GATT events for one DeviceConnector and drives its wheel session. On connect it
 * requests high connection priority and starts service discovery. On discovery it identifies the
 * wheel model, picks read and write characteristics and a protocol decoder, then enables
 * notifications. A finished descriptor write triggers the init command, a finished characteristic
 * write lets BleGattManager send its next queued chunk, and incoming data goes to handleResponse.
 * Every callback first compares its gatt with connection.gatt and ignores events from any other
 * client; a disconnect clears the shared manager state and may schedule a reconnect.
 */
package app.ble;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import app.async.TaskRunnable;
import app.config.AppConfig;
import app.font.AppUpdate;

import com.garvitro.monoeye.MainActivity;
import com.monoeye.app.R;

import java.util.List;
import java.util.Timer;

import valsaro.protocol.InMotionV2Decoder;
import valsaro.protocol.GattUuids;
import valsaro.protocol.KingSongProtocol;
import valsaro.protocol.InMotionDecoder;
import valsaro.protocol.ValsaroDecoder;
import valsaro.protocol.GotwayDecoder;
import valsaro.protocol.ProtocolId;
import valsaro.protocol.ValsaroZDecoder;
import valsaro.protocol.VeteranWheelProtocol;
import valsaro.protocol.GotwayVirtualProtocol;
import valsaro.protocol.WheelModelType;

public final class WheelGattCallback extends BluetoothGattCallback {
	/**
	 * Shared connector: every callback reads its gatt, sessionState, listener and handler, and the
	 * setup and teardown paths below change them.
	 */
	public final DeviceConnector connection;

	public WheelGattCallback(DeviceConnector connection) {
		this.connection = connection;
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		BluetoothGatt currentGatt = connection.gatt;
		// Events from a replaced or closed BluetoothGatt are dropped, so they cannot feed data or
		// write completions into the current session.
		if(gatt != currentGatt) {
			return;
		}
		// Pre-API-33 overload that reads the value from the characteristic; the overload at the
		// end of the class receives it as a parameter.
		connection.sessionState.handleResponse(characteristic.getValue());
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		BluetoothGatt currentGatt = connection.gatt;
		if(gatt != currentGatt) {
			return;
		}
		BleGattManager mgr = connection.sessionState;
		// Android's GATT client runs one pending operation at a time, so the manager's queue moves
		// on only when this completion clears the flag.
		mgr.writeInProgress = false;
		mgr.sendNextChunk();
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		BluetoothGatt currentGatt = connection.gatt;
		if(gatt != currentGatt) {
			return;
		}
		WheelListener listener = connection.listener;

		if(newState == BluetoothProfile.STATE_CONNECTED) {
			listener.getClass();
			// The link is up but the session stays unusable until onServicesDiscovered finds
			// matching characteristics.
			connection.connecting = true;
			if(gatt != null) {
				try {
					// Any failure is swallowed so service discovery still starts.
					gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
				} catch(Throwable ignored) {

				}
			}
			gatt.discoverServices();
		} else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
			listener.getClass();
			// Drop pending writes and forget the current session
			BleGattManager mgr = connection.sessionState;
			// Removes every callback and message pending on the manager's handler, so no queued
			// step runs against the closed link.
			mgr.mainHandler.removeCallbacksAndMessages(null);
			mgr.writeQueue.clear();
			mgr.writeInProgress = false;
			mgr.gatt = null;
			mgr.writeCharacteristic = null;
			mgr.connection = null;
			connection.wheelSession = null;
			connection.connecting = false;
			// The connector returns to its pre-connection flags before any reconnect attempt.
			connection.initSent = false;
			try {
				// Close failures are ignored so the rest of the teardown still runs.
				gatt.close();
			} catch(Throwable ignored) {

			}
			if(gatt == connection.gatt) {
				connection.gatt = null;
			}
			if(!connection.disconnected && gatt.getDevice() != null) {
				String address = gatt.getDevice().getAddress();
				// Reconnects to the same address after 750 ms through TaskRunnable code 3, but
				// only while the connector's disconnected flag is false.
				connection.handler.postDelayed(new TaskRunnable(this, address, 3, false), 750L);
			}
		}
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		BluetoothGatt currentGatt = connection.gatt;
		if(gatt != currentGatt) {
			return;
		}
		// Fires once the CCCD write completes, so the init command goes out only after the
		// notification setup write has finished.
		DeviceConnector.sendInitCommand(connection);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		WheelModel model;
		BluetoothGattCharacteristic write = null;
		BluetoothGattCharacteristic read = null;
		boolean splitWrites;
		BluetoothGatt currentGatt = connection.gatt;
		if(gatt != currentGatt) {
			return;
		}
		Context context;
		// A failed discovery returns before any model, protocol or session is set.
		if(status != BluetoothGatt.GATT_SUCCESS) {
			connection.listener.getClass();
			return;
		}
		List<BluetoothGattService> services = gatt.getServices();
		context = connection.appContext;
		// Tries the Valsaro GATT table first and the general table second; matchAdapter yields
		// WheelModel.UNKNOWN when a table has no match.
		model = AppUpdate.matchAdapter(context, services, R.raw.wheel_gatt_valsaro);
		if(model == WheelModel.UNKNOWN) {
			model = AppUpdate.matchAdapter(context, services, R.raw.wheel_gatt);
		}
		if(model == WheelModel.UNKNOWN) {
			// Fallback by service UUID prefix, where the if-chain order sets priority: a device
			// with both 6e400001 and 0000ffe0 services becomes INMOTION_V2, not GOTWAY_VIRTUAL.
			int nordic = 0, inmotion = 0, inmotionNotify = 0, kingsong = 0;
			for(BluetoothGattService svc : services) {
				String id = svc.getUuid().toString().toLowerCase();
				if(id.startsWith("6e400001")) {
					nordic = 1;
				}
				if(id.startsWith("0000ffe0")) {
					kingsong = 1;
				}
				if(id.startsWith("0000ffe5")) {
					inmotion = 1;
				}
				// inmotionNotify needs a 0000ffe0 service carrying INMOTION_CHARACTERISTIC_1;
				// INMOTION is chosen only when that and a 0000ffe5 service are both present.
				if(id.startsWith("0000ffe0")) {
					BluetoothGattCharacteristic notifyChar = svc.getCharacteristic(
							GattUuids.INMOTION_CHARACTERISTIC_1);
					if(notifyChar != null) {
						inmotionNotify = 1;
					}
				}
			}
			if(nordic != 0 && inmotion != 0) {
				model = WheelModel.INMOTION_V2;
			} else if(nordic != 0) {
				model = WheelModel.INMOTION_V2;
			} else if(inmotion != 0 && inmotionNotify != 0) {
				model = WheelModel.INMOTION;
			} else if(kingsong != 0) {
				model = WheelModel.GOTWAY_VIRTUAL;
			} else {
				model = WheelModel.UNKNOWN;
			}
		}
		if(model == WheelModel.UNKNOWN) {
			connection.listener.getClass();
			return;
		}
		// A Gotway-style match becomes KINGSONG when the name starts with ROCKW (case-sensitive)
		// or equals RW in any case: "rw" and "ROCKWHEEL" switch, while "RW1" or "rockw1" stay
		// GOTWAY_VIRTUAL.
		if(model == WheelModel.GOTWAY_VIRTUAL) {
			boolean rockWheel = connection.deviceName != null && connection.deviceName.startsWith("ROCKW");
			if(!rockWheel) {
				rockWheel = "RW".equalsIgnoreCase(connection.deviceName);
			}
			if(rockWheel) {
				model = WheelModel.KINGSONG;
			}
		}
		connection.model = model;
		AppConfig config = AppConfig.instance;
		ProtocolId protocol = model.protocolId;
		config.getClass();
		if(protocol == null) {
			protocol = ProtocolId.Unknown;
		}
		// A model without a protocolId is stored as ProtocolId.Unknown, and a null device name as
		// an empty string, so AppConfig never holds null here.
		config.protocolType = protocol;
		String deviceName = connection.deviceName;
		if(deviceName == null) {
			deviceName = "";
		}
		config.deviceName = deviceName;
		// The listener must be a MainActivity; the cast throws for any other listener type.
		Activity activity = ((MainActivity) connection.listener);
		activity.getClass();
		// Hands the detected model to the activity on the UI thread through TaskRunnable code 12.
		activity.runOnUiThread(new TaskRunnable(activity, model, 12, false));
		connection.getClass();
		try {
			gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
		} catch(Throwable ignored) {

		}
		DeviceConnector conn = connection;
		splitWrites = false;
		conn.getClass();
		boolean ready = false;
		// Each case looks up its service and fills read, write and wheelSession; a missing service
		// breaks out with them unset, which leaves ready false.
		switch(model) {
			case VALSARO: {
				BluetoothGattService nordic = gatt.getService(GattUuids.VALSARO_SERVICE);
				if(nordic == null) {
					break;
				}
				write = nordic.getCharacteristic(GattUuids.VALSARO_WRITE);
				read = nordic.getCharacteristic(GattUuids.VALSARO_READ);
				conn.wheelSession = ValsaroDecoder.getInstance();
				break;
			}
			case VALSARO_Z: {
				BluetoothGattService valsaroZ = gatt.getService(GattUuids.VALSARO_Z_SERVICE);
				if(valsaroZ == null) {
					break;
				}
				write = valsaroZ.getCharacteristic(GattUuids.VALSARO_Z_WRITE);
				read = valsaroZ.getCharacteristic(GattUuids.VALSARO_Z_READ);
				conn.wheelSession = ValsaroZDecoder.create();
				break;
			}
			case GOTWAY:
			case GOTWAY_VIRTUAL:
			case VETERAN: {
				BluetoothGattService gotway = gatt.getService(GattUuids.GOTWAY_SERVICE);
				if(gotway == null) {
					break;
				}
				read = gotway.getCharacteristic(GattUuids.GOTWAY_CHARACTERISTIC);
				// These models use one characteristic for both directions.
				write = read;
				if(model == WheelModel.VETERAN) {
					if(VeteranWheelProtocol.instance == null) {
						VeteranWheelProtocol.instance = new VeteranWheelProtocol();
					}
					conn.wheelSession = VeteranWheelProtocol.instance;
				} else if(model == WheelModel.GOTWAY) {
					conn.wheelSession = GotwayDecoder.getInstance();
				} else {
					if(GotwayVirtualProtocol.instance == null) {
						GotwayVirtualProtocol.instance = new GotwayVirtualProtocol();
					}
					conn.wheelSession = GotwayVirtualProtocol.instance;
				}
				break;
			}
			case KINGSONG: {
				BluetoothGattService kingsong = gatt.getService(GattUuids.KINGSONG_SERVICE);
				if(kingsong == null) {
					break;
				}
				read = kingsong.getCharacteristic(GattUuids.KINGSONG_CHARACTERISTIC);
				write = read;
				if(KingSongProtocol.instance == null) {
					KingSongProtocol.instance = new KingSongProtocol();
				}
				conn.wheelSession = KingSongProtocol.instance;
				break;
			}
			case INMOTION: {
				BluetoothGattService inmotion = gatt.getService(GattUuids.INMOTION_SERVICE_1);
				BluetoothGattService inmotion2 = gatt.getService(GattUuids.INMOTION_SERVICE_2);
				if(inmotion == null || inmotion2 == null) {
					break;
				}
				read = inmotion.getCharacteristic(GattUuids.INMOTION_CHARACTERISTIC_1);
				write = inmotion2.getCharacteristic(GattUuids.INMOTION_CHARACTERISTIC_2);
				conn.wheelSession = InMotionDecoder.getInstance();
				// Only INMOTION sets splitWrites; every other model passes false to the manager.
				splitWrites = true;
				break;
			}
			case INMOTION_V2: {
				BluetoothGattService inmotionv2 = gatt.getService(GattUuids.INMOTION_V2_SERVICE);
				if(inmotionv2 == null) {
					break;
				}
				read = inmotionv2.getCharacteristic(GattUuids.INMOTION_V2_READ);
				write = inmotionv2.getCharacteristic(GattUuids.INMOTION_V2_WRITE);
				// Stop the previous session's timer and start from a fresh shared state
				synchronized(InMotionV2Decoder.class) {
					InMotionV2Decoder previous = InMotionV2Decoder.instance;
					if(previous != null) {
						Timer timer = previous.timer;
						if(timer != null) {
							timer.cancel();
							InMotionV2Decoder.instance.timer = null;
						}
					}
					// The static model fields are reset together with the new instance inside the
					// class lock, so the new session starts at UNKNOWN and code 0.
					InMotionV2Decoder.model = WheelModelType.UNKNOWN;
					InMotionV2Decoder.modelCode = 0;
					InMotionV2Decoder.instance = new InMotionV2Decoder();
				}
				InMotionV2Decoder decoder = InMotionV2Decoder.getInstance();
				String name = conn.deviceName;
				// Names beginning with P6- in any case, such as p6-1234, preset the model to P6,
				// modelCode 2 and config.modelName before any data arrives.
				boolean isP6 = name != null && name.regionMatches(true, 0, "P6-", 0, 3);
				decoder.isP6 = isP6;
				if(isP6) {
					WheelModelType p6 = WheelModelType.P6;
					InMotionV2Decoder.model = p6;
					InMotionV2Decoder.modelCode = 2;
					String label = p6.label();
					config.modelName = label == null ? "Unknown" : label;
				}
				if(isP6) {
					conn.listener.getClass();
				}
				conn.wheelSession = decoder;
				break;
			}
			default:
				break;
		}
		// Setup continues only when both characteristics and a decoder were found; the manager is
		// bound to this gatt and its queue reset before notifications are enabled.
		if(write != null && read != null && conn.wheelSession != null) {
			BleGattManager manager = conn.sessionState;
			DeviceHolder newHolder = new DeviceHolder(conn);
			manager.gatt = gatt;
			manager.writeCharacteristic = write;
			manager.splitWrites = splitWrites;
			manager.connection = newHolder;
			manager.writeQueue.clear();
			manager.writeInProgress = false;
			conn.listener.getClass();
			boolean sent = false;
			BluetoothGatt managerGatt = manager.gatt;
			if(managerGatt != null) {
				managerGatt.setCharacteristicNotification(read, true);
				BluetoothGattDescriptor cccd = read.getDescriptor(BleGattManager.CLIENT_CHARACTERISTIC_CONFIG);
				// Without a CCCD there is no descriptor write and so no onDescriptorWrite, so the
				// init command is sent here directly and the step counts as sent.
				if(cccd == null) {
					DeviceHolder holder = manager.connection;
					if(holder != null) {
						DeviceConnector.sendInitCommand(holder.connection);
					}
					sent = true;
				} else {
					// Indication is used when the characteristic supports it, otherwise
					// notification.
					int props = read.getProperties();
					byte[] enable = (props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
						? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
						: BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
					// Below API 33 the value is stored on the descriptor and writeDescriptor
					// returns a boolean; from 33 the value is passed in and a status of 0 means
					// the write started.
					if(Build.VERSION.SDK_INT < 33) {
						cccd.setValue(enable);
						sent = manager.gatt.writeDescriptor(cccd);
					} else if(manager.gatt.writeDescriptor(cccd, enable) == 0) {
						sent = true;
					}
				}
			}
			// If the descriptor write could not be started, GattTask step 2 runs after 500 ms;
			// otherwise step 3 runs after 1200 ms.
			if(!sent) {
				conn.handler.postDelayed(new GattTask(conn, 2), 500L);
			} else {
				conn.handler.postDelayed(new GattTask(conn, 3), 1200L);
			}
			ready = true;
		}
		// Reached when the model's service, a characteristic or a decoder was missing, so no
		// session was bound to this connection.
		if(!ready) {
			connection.listener.getClass();
		}
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
		BluetoothGatt currentGatt = connection.gatt;
		if(gatt != currentGatt) {
			return;
		}
		connection.sessionState.handleResponse(value);
	}
}
