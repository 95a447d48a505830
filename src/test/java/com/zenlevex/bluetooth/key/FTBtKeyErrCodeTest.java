/*
 * Checks mapErrorCode for each of the six BluetoothErrCode values that have their own code, for a
 * value without a branch, and for an arbitrary int. It also pins FT_BTKey_SUCCESS to 0.
 */
package com.zenlevex.bluetooth.key;

import com.zenlevex.bluetooth.sdk.BluetoothErrCode;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FTBtKeyErrCodeTest {

    @Test
    public void mapErrorCodeMatchesTheBluetoothCodesAndMapsOthersToOtherError() {
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, map(BluetoothErrCode.FT_SUCCESS));
        assertEquals(FTBtKeyErrCode.FT_BTkey_PARA_ERR, map(BluetoothErrCode.FT_INVALID_PARAMETER));
        assertEquals(FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED, map(BluetoothErrCode.FT_BT_NOT_CONNECTED));
        assertEquals(FTBtKeyErrCode.FT_BTkey_FIND_DEVICE_FAILED, map(BluetoothErrCode.FT_FIND_DEVICE_FAILED));
        assertEquals(FTBtKeyErrCode.FT_BTkey_BOND_FAILED, map(BluetoothErrCode.FT_BOND_FAIL));
        assertEquals(FTBtKeyErrCode.FT_BTkey_LOCATION_UNAUTHORIZE, map(BluetoothErrCode.FT_LOCATION_UNAUTHORIZED));
        // FT_BT_NOT_ENABLED has no branch in mapErrorCode, so it falls through to OTHER_ERROR.
        assertEquals(FTBtKeyErrCode.FT_BTkey_OTHER_ERROR, map(BluetoothErrCode.FT_BT_NOT_ENABLED));
        assertEquals(FTBtKeyErrCode.FT_BTkey_OTHER_ERROR, FTBtKeyErrCode.mapErrorCode(12345));
        // FTBtKeyErrCode documents that FTBtKeyRecvSyncHelper depends on success being 0.
        assertEquals(0, FTBtKeyErrCode.FT_BTKey_SUCCESS.getValue());
    }

    /**
     * mapErrorCode takes the raw int, so the helper passes getValue rather than the enum.
     */
    private static FTBtKeyErrCode map(BluetoothErrCode code) {
        return FTBtKeyErrCode.mapErrorCode(code.getValue());
    }
}
