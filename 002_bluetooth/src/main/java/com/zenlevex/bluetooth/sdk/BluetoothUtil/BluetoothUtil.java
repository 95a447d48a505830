/*
 * Static helpers around the default BluetoothAdapter. They list bonded devices, remove every bond
 * by reflection, report whether the adapter exists and is switched on as a BluetoothErrCode, and
 * check for BLE support from the API level and a system feature. Each method fetches the adapter
 * itself, so no state is shared and the calls can come in any order. The two bond methods throw
 * when there is no adapter, while checkBluetoothEnv returns FT_BT_NOT_SUPPORT instead.
 */
package com.zenlevex.bluetooth.sdk.BluetoothUtil;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.zenlevex.bluetooth.sdk.BluetoothErrCode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

public class BluetoothUtil {
	
	/**
	 * 获取本机已经绑定的所有设备
	 * @return Set<BluetoothDevice> 已经绑定的设备列表
	 * @throws Exception 机器未支持蓝牙
	 */
	public static Set<BluetoothDevice> getBondedDevices() throws Exception {
		final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    	if(btAdapter == null){
    		throw new Exception("This device does not support bluetooth!");
        }
    	return btAdapter.getBondedDevices();
	}
	
	/**
	 * 删除所有系统绑定的蓝牙设备(以前已绑定设备)
	 * @return True 删除成功/无已绑定设备, False 删除未成功
	 * @throws Exception 机器未支持蓝牙
	 */
	public static boolean removeAllBondedDevices() throws Exception{
		final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    	if(btAdapter == null) {
    		throw new Exception("This device does not support bluetooth!");
        }
		Set<BluetoothDevice> mBondedDevices = btAdapter.getBondedDevices();
		// A null or empty bond set skips the loop and falls through to return true, so "nothing to
		// remove" counts as success.
		if(mBondedDevices != null && mBondedDevices.size() > 0) {
        	Method removeBondMethod = null;
        	Boolean re = false;
        	for(BluetoothDevice device : mBondedDevices){
        		//removeBond 是隐藏方法,通过反射调用
				try {
					// removeBond is looked up on each device's runtime class and invoked without
					// arguments; any reflection failure below returns false at once.
					removeBondMethod = device.getClass().getMethod("removeBond", (Class[]) null);
	        		re = (Boolean) removeBondMethod.invoke(device, (Object[]) null);
					// The loop stops at the first device whose removeBond returns false. For
					// example, with three bonded devices where the second fails, the first is
					// unbonded and the third stays bonded.
					if(!re)
						return re;
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
					return false;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					return false;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return false;
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					return false;
				}
        	}
        }
		return true;
	}
	
	/**
	 * 提供两种检测是否支持蓝牙的方式，种是判断是否有BLE功能(isSystemSupportBLE)，
	 * 另一种是获取蓝牙adapter，其实蓝牙4.0设备也是支持蓝牙的，建议使用isSystemSupportBLE进行检测
	 * 检查蓝牙环境(Android系统获取BLUETOOTH_SERVICE的类型是BluetoothManager，然后通过BluetoothManager得到BluetoothAdapter的实例)
	 * 无论是否支持ble 调用BluetoothAdapter.getDefaultAdapter()方法都能拿到BluetoothAdapter的实例，
	 * 但如果不支持ble（旧设备），使用BluetoothDevice的connectGatt方法时就会出现NoSuchMethod错误
	 * @return 蓝牙环境检查结果
	 */
	public static BluetoothErrCode checkBluetoothEnv(){
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if(btAdapter == null){
			Log.e("ContentValues", "Not support Bluetooth");
    		return BluetoothErrCode.FT_BT_NOT_SUPPORT;
        }
		// The adapter null check has to come first, because isEnabled is called on it here.
		if(!btAdapter.isEnabled()){
			Log.e("ContentValues", "Bluetooth is not enable");
            
            return BluetoothErrCode.FT_BT_NOT_ENABLED;
        }
		return BluetoothErrCode.FT_SUCCESS;
	}
	
	//是否支持低功耗蓝牙，
	@SuppressLint("InlinedApi")
    public static boolean isSystemSupportBLE(Context context){
		boolean Flag = true;
		// Below JELLY_BEAN_MR2 (API 18) the answer is false without asking the PackageManager;
		// otherwise it depends on FEATURE_BLUETOOTH_LE.
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
			Flag = false;
		}else{
			if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
				Flag = false;
		}
		return Flag;
	}
}
