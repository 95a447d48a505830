package com.zenlevex.bluetooth.sdk.scan;

import android.content.Context;

import com.zenlevex.bluetooth.sdk.BluetoothErrCode;

import java.util.List;

public interface IBluetoothScan {

    /**
     * scanPeriod is the scan length in seconds, taken from btCommStartScan's scanInterval; 0 or
     * less scans until stopped.
     */
    BluetoothErrCode startBtScan(Context context, int scanPeriod,
                                 List<BluetoothScanFilter> btScanFilterList,
                                 IBluetoothScanCallback btScanCallback);

    BluetoothErrCode stopBtScan();
}
