package net.belrerix.pki;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * 描述：<br>
 * 设备池,该设备池是对Device的包装,用于应用服务器类编程环境中.<br>
 * 与Device相比,在应用层不必频繁输入设备的密码.<br>
 * 应用程序只需在设备池中借用和归还设备就行,就像向数据库连接池借用和归还连接一样.<br>
 * </p>
 *
 * @see Device
 */
public final class DevicePool
{
    /**
     * Registry of live pools, one per device type, serial number and pool password. It is read and
     * changed only inside the synchronized static methods.
     */
    private static ArrayList<DevicePoolInfo> list = new ArrayList<DevicePoolInfo>();
    private BlockingQueue<DeviceProxy> queue;
    private        long liveTime;
    private        int min,max;

    /**
     *  获取设备池实例
     *<br>
     * 描述：<br>
     * 获取设备池实例<br>
     *<br>
     *<br>
     * @see #free(DevicePool)
     *<br>
     *<br>
     * 备注：<br>
     * 相同的设备池(由设备类型、设备序列号、设备池密码)只能生成并保存一个设备池实例,<br>
     * 这个实例将在系统存续期间一直存在,只有当调用static void DevicePool.free(DevicePool pool)来释放<br>
     * 或系统退出时才会释放.<br>
     *<br>
     *<br>
     *<br>
     *<br>
     * @param deviceType 设备类型<br>
     * @param sn 设备序列号<br>
     * @param logMode 查找设备时传给Device.findDevice的标志<br>
     * @param devicePoolPwd 设备池密码<br>
     *
     * @return DevicePool  设备池实例<br>
     *<br>
     * @throws PkiException 当系统错误则抛出该异常
     *<br>
     * @see #free(DevicePool)
     */
    static public synchronized DevicePool getInstance(int deviceType, String sn, int logMode, String devicePoolPwd) throws PkiException {
        //取是否存在同样的设备池
        for (int i = 0; i < list.size(); i++) {
            DevicePoolInfo info = list.get(i);

            // logMode is not part of the match, so a later call with a different logMode returns
            // the pool built with the first one.
            if (info.match(deviceType, sn, devicePoolPwd))
                return info.getPool();
        }

        DevicePool pool;

        try {
            pool = new DevicePool(deviceType, sn, logMode, devicePoolPwd);
        } catch(InterruptedException ex) {
            // If filling the queue is interrupted, the error surfaces as a PkiException and no
            // pool is registered.
            throw new PkiException(ex);
        }

        DevicePoolInfo info = new DevicePoolInfo(deviceType, sn, devicePoolPwd, pool);
        list.add(info);
        return pool;
    }

    /**
     *  释放设备池实例
     *<br>
     * 描述：<br>
     * 释放设备池实例<br>
     *<br>
     *<br>
     * @see #getInstance
     *<br>
     * 备注：<br>
     * 设备池中的设备(未在使用中)都将被释放.设备池实例也将被释放.<br>
     * 不需要这个设备池实例使用时就可以调用.<br>
     *<br>
     *<br>
     *<br>
     *<br>
     * @param pool 设备池实例<br>
     *
     * @see #getInstance
     */
    static public synchronized void free(DevicePool pool) {
        for (int i = 0; i < list.size(); i++) {
            DevicePoolInfo info = list.get(i);

            if (info.getPool() == pool) {
                // Only proxies waiting in the queue are freed here. Devices that are lent out at
                // this moment are not touched.
                for (Iterator<DeviceProxy> it = pool.queue.iterator(); it.hasNext();)
                    it.next().free();

                pool.queue.clear();
                // After removal, a later getInstance with the same key builds a fresh pool.
                list.remove(i);
                return;
            }
        }
    }

    private DevicePool(int deviceType, String sn, int logMode, String devicePoolPwd) throws PkiException, InterruptedException {
        // A null or empty password is rejected before any device is opened.
        if (devicePoolPwd == null || devicePoolPwd.length() == 0)
            throw new PkiException("no pwd");

        // Sizes must be known first because the queue capacity is max.
        getPoolNumber(deviceType);
        getLiveTime(deviceType);
        queue = new ArrayBlockingQueue<DeviceProxy>(max);

        int i;

        // 前min个代理预先打开设备
        for (i = 0; i < min; i++) {
            DeviceProxy p = new DeviceProxy(deviceType, sn, logMode, devicePoolPwd, liveTime, this);
            // A failure while opening a device here frees the devices opened so far and aborts
            // construction with a PkiException.
            try {
                p.getDevice();
            } catch (PkiException e) {
                for (DeviceProxy opened : queue)
                    opened.free();
                throw e;
            }
            // put never blocks in the constructor, because exactly max proxies go into a queue of
            // capacity max.
            queue.put(p);
        }

        // The remaining proxies open their device lazily, on first borrow.
        for (; i < max; i++) {
            DeviceProxy p = new DeviceProxy(deviceType, sn, logMode, devicePoolPwd, liveTime, this);
            queue.put(p);
        }
    }

    /**
     * min is at least 1, max defaults to 5 when it is not positive, and max is raised to min.
     * Example: min property 8 with max unset gives min 8, max 8.
     */
    private void getPoolNumber(int deviceType) {
        min = getPoolMinNumber(deviceType);

        if (min <= 0)
            min = 1;

        max = getPoolMaxNumber(deviceType);

        if (max <= 0)
            max = 5;

        if (max < min)
            max = min;
    }

    private int getPoolMinNumber(int deviceType) {
        try {
            String key = "net.belrerix.pki.devicepool.min." + deviceType;
            // A missing or non-numeric value yields 1. Zero or negative values are raised to 1 by
            // getPoolNumber.
            String s = System.getProperty(key);

            if (s == null)
                return 1;

            return Integer.valueOf(s).intValue();
        } catch (Throwable throwable) {
            return 1;
        }
    }

    private int getPoolMaxNumber(int deviceType) {
        try {
            String key = "net.belrerix.pki.devicepool.max." + deviceType;
            // A missing or non-numeric value yields 5. Zero or negative values are replaced by 5
            // in getPoolNumber.
            String s = System.getProperty(key);

            if (s == null)
                return 5;

            return Integer.valueOf(s).intValue();
        } catch (Throwable throwable) {
            return 5;
        }
    }

    private void getLiveTime(int deviceType) {
        try {
            String key = "net.belrerix.pki.devicepool.livetime." + deviceType;
            String s = System.getProperty(key);

            if (s == null) {
                liveTime = getDefaultLiveTime(deviceType);
                return;
            } else {
                // The property is in seconds: "60" becomes 60000 ms. 0 renews the device on every
                // borrow and a negative value never expires it, as DeviceProxy checks.
                liveTime = Long.valueOf(s).longValue() * 1000;
            }
        } catch(Throwable throwable) {
            liveTime = getDefaultLiveTime(deviceType);
        }
    }

    /**
     * Defaults in ms: 103 gives 1,200,000 (20 min), 102 gives 12,000,000 (200 min), 0 and 11 give
     * -1 (never expire), and any other type gives 20 min.
     */
    private long getDefaultLiveTime(int deviceType) {
        switch(deviceType) {
        case 103 :
            return 20 * 60 * 1000;

        case 102 :
            return 200 * 60 * 1000;

        case 0 :
        case 11 :
            return -1;

        default :
            return 20 * 60 * 1000;
        }
    }

    /**
     *  取设备
     *<br>
     * 描述：<br>
     * 取设备<br>
     *<br>
     *<br>
     * @see #free(DevicePool)
     *<br>
     *<br>
     * @return Device  设备实例<br>
     *<br>
     * @throws PkiException 当系统错误则抛出该异常
     */
    public Device getDevice() throws PkiException {
        DeviceProxy p;

        try {
            // Blocks until a proxy is returned when all max proxies are lent out.
            p = queue.take();
        } catch (InterruptedException ex) {
            throw new PkiException(ex);
        }

        try {
            return p.getDevice();
        } catch (PkiException ex) {
            // On open failure the proxy drops its device and goes back to the queue, so the pool
            // keeps all max slots. The exception is then rethrown.
            p.free();
            put(p);
            throw ex;
        }
    }

    /**
     *  取设备,超时返回
     *<br>
     * 描述：<br>
     * 取设备,超时返回<br>
     *<br>
     *<br>
     * @see #getDevice()
     * @see #free(DevicePool)
     *<br>
     *<br>
     * 备注：<br>
     * 取设备不会永久阻塞,所以可以指定一个时间间隔,<br>
     * 在该时间间隔内,如果被借出的设备有归还,则可以继续使用.<br>
     *<br>
     *<br>
     *<br>
     *<br>
     * @param timeout 等待时间间隔，以毫秒为单位<br>
     *<br>
     * @return Device  设备实例,超时返回null<br>
     *<br>
     * @throws PkiException 当系统错误则抛出该异常
     * @throws InterruptedException 等待时被中断则抛出该异常
     *<br>
     * @see #getDevice()
     */
    public Device getDevice(long timeout) throws PkiException, InterruptedException {
        // Returns null on timeout. Unlike getDevice(), interruption propagates as
        // InterruptedException instead of PkiException.
        DeviceProxy p = queue.poll(timeout, TimeUnit.MILLISECONDS);

        if (p == null)
            return null;

        try {
            return p.getDevice();
        } catch (PkiException ex) {
            p.free();
            put(p);
            throw ex;
        }
    }

    /**
     *  归还设备代理
     *<br>
     * 描述：<br>
     * 将设备代理放回设备池,已在池中则不重复放入<br>
     *<br>
     *<br>
     * @see #getDevice
     *<br>
     *<br>
     * @param p 要归还的设备代理<br>
     */
    void put(DeviceProxy p) {
        // Returning the same proxy twice would otherwise let it fill a second slot of the queue.
        if (queue.contains(p))
            return;

        // 被中断时继续重试,直到放回池中
        do {
            try {
                queue.put(p);
                break;
            } catch(InterruptedException ex) {
            }
        } while (true);
    }


}
