package com.zenlevex.bluetooth.key.jkey;

import com.zenlevex.bluetooth.key.FTBtKeyErrCode;

/**
 * Calls return an FTBtKeyErrCode right away; connection outcomes arrive later through
 * IFTConnectEventCallback.
 */
public interface IFTBluetoothKeyInterface {

    /**
     * Must be called before scanning or connecting; it registers the adapter-state receiver and
     * creates the device maps, then checks the Bluetooth environment.
     *
     * @return 结果码 FT_BTkey_LOCATION_UNAUTHORIZE 表示未授予位置权限
     */
    FTBtKeyErrCode ftBTKeyComm_Initialize();

    /**
     * Undoes Initialize, disconnects every connected device and drops the shared instance, so
     * getInstance and Initialize are needed again afterwards.
     */
    void ftBTKeyComm_Finalize();

    /**
     * 扫描附近的蓝牙设备
     *
     * @param btDevType        FT_COMMTYPE_BT3 经典,FT_COMMTYPE_BT4 低功耗
     * @param scanTimeout      扫描超时时间
     * @param btScanCallback   扫描设备时的回调
     * @return 结果码
     */
    FTBtKeyErrCode ftBTKeyComm_StartScan(int btDevType, int scanTimeout, IFTScanCallback btScanCallback);

    /**
     * 停止扫描蓝牙设备
     */
    void ftBTKeyComm_StopScan();

    /**
     * 连接附近蓝牙设备
     *
     * @param btDevice             连接的蓝牙设备
     * @param connectTimeout       连接超时时间（秒）
     * @param connectEventCallback 连接蓝牙回调
     * @return 结果码
     */
    FTBtKeyErrCode ftBTKeyComm_Connect(FTBluetoothDevice btDevice, int connectTimeout, IFTConnectEventCallback connectEventCallback);

    /**
     * 直接连接蓝牙设备
     *
     * @param btDevType             FT_COMMTYPE_BT3 经典,FT_COMMTYPE_BT4 低功耗
     * @param serialNum             连接的蓝牙设备序列号
     * @param scanTimeout           扫描超时时间
     * @param connectEventCallback  连接蓝牙回调
     * @return 结果码
     */
    FTBtKeyErrCode ftBTKeyComm_ConnectDirectly(int btDevType, final String serialNum, int scanTimeout, IFTConnectEventCallback connectEventCallback);

    /**
     * 断开连接蓝牙设备
     *
     * @param btDevice 要断开的蓝牙设备
     * @return 结果码
     */
    FTBtKeyErrCode ftBTKeyComm_Disconnect(FTBluetoothDevice btDevice);

    /**
     * 检测单个设备是否已连接
     *
     * @param btDevice 要检测的蓝牙设备
     * @return 结果码 FT_BTKey_ALREADY_CONNECTED = 连接上
     */
    FTBtKeyErrCode ftBTKeyComm_IsConnected(FTBluetoothDevice btDevice);


    /**
     * 设备结对结果
     *
     * @param btDevice 配对的蓝牙设备
     * @param result   配对结果 true：配对成功，false：配对失败
     * @param bondNum  该设备第几次配对
     */
    void ftBTKeyComm_SetBondResult(FTBluetoothDevice btDevice, boolean result, int bondNum);

    /**
     * 同步发送数据并接收数据
     *
     * @param btDevice    要发送数据的蓝牙设备
     * @param sendData    发送数据内容
     * @param sendDataLen 发送数据长度
     * @param recvData    接收数据内容
     * @param recvDataLen 接收数据长度
     * @param timeout     接收数据超时毫秒
     * @return 结果码
     */
    FTBtKeyErrCode ftBTKeyComm_SendAndRecvSync(FTBluetoothDevice btDevice, byte[] sendData, int sendDataLen, byte[] recvData, int[] recvDataLen, int timeout);

    /**
     * 异步发送数据并接收数据
     *
     * @param btDevice    要发送数据的蓝牙设备
     * @param sendData    发送数据内容
     * @param sendDataLen 发送数据长度
     * @param recvDataTimeout 接收数据超时毫秒
     * @param recvDataEventCallback 接收数据失败（如超时）的回调
     * @return 结果码
     */
    FTBtKeyErrCode ftBTKeyComm_SendAndRecvAsync(FTBluetoothDevice btDevice, byte[] sendData, int sendDataLen, int recvDataTimeout, IFTRecvDataEventCallback recvDataEventCallback);

    /**
     * 检查蓝牙环境
     *
     * @param autoEnableBt 是否自动打开蓝牙
     * @return 结果码
     */
    FTBtKeyErrCode ftBTKeyComm_CheckBtEnv(boolean autoEnableBt);

    /**
     * 获取库的版本号
     *
     * @return 版本号
     */
    String ftBTKeyComm_GetLibVersion();

}
