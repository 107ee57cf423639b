/*
 * Wraps one pool slot's device: getDevice opens it lazily through Device.findDevice, checks the
 * pool password, stamps its time and links it back to the pool and this proxy, then reopens it
 * once it has aged past liveTime; free force-releases it and clears the slot.
 */
package net.belrerix.pki;

final class DeviceProxy
{
    private int type, flag;
    private String sn,pwd;
    private long liveTime;
    private Device device;
    private DevicePool pool;

    DeviceProxy(int type, String sn, int flag, String pwd, long liveTime, DevicePool pool) {
        this.type = type;
        this.sn = sn;
        this.flag = flag;
        this.pool = pool;
        this.pwd = pwd;
        this.liveTime = liveTime;
        this.device = null;
    }

    Device getDevice() throws PkiException {
        if (mustReNewDevice()) {
            // The new device is opened before the old one is released, so a failed lookup or
            // password check leaves the current device untouched.
            Device temp = newDevice();
            free();
            device = temp;
        }

        return device;
    }

    private boolean mustReNewDevice() {
        if (device == null)
            return true;

        // 每次都重新获取设备
        if (liveTime == 0)
            return true;

        // 永不超时
        if (liveTime < 0)
            return false;

        long now = System.currentTimeMillis();

        // Zero liveTime renews on every call and a negative one never does; for example, last use
        // 1000 plus liveTime 60000 is below now 62000, so the device is reopened.
        if (device.getTime() + liveTime < now)
            return true;

        return false;
    }

    private Device newDevice() throws PkiException {
        Device device = Device.findDevice(type, sn, flag);

        if (device == null)
            throw new PkiException("no such device");

        if (!device.verifyPwd(1, pwd)) {
            device.forceFree();
            throw new PkiException("bad pwd");
        }

        device.updateTime();
        device.setPool(pool, this);
        return device;
    }

    void free() {
        if (device != null)
            device.forceFree();

        device = null;
    }
}
