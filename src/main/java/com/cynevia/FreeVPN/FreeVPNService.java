/*
 * Runs a packet tunnel as an Android VpnService. onStartCommand reads the TUN settings, the AES
 * key and IV, and a weighted server list from the start intent, then starts a worker thread whose
 * run method builds the cipher and calls runTunnel up to ten times. runTunnel opens one protected,
 * non-blocking UDP channel per server and sets up the TUN interface through configureInterface. It
 * then loops, encrypting packets read from the interface onto a server picked by nextChannel and
 * decrypting replies back onto the interface. Idle time drives back-off, keep-alive and heartbeat
 * packets, a timeout and a periodic conflicting-app check, and state changes go out as broadcasts
 * carrying an integer BROADCAST_TAG.
 */
package com.cynevia.FreeVPN;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import com.cynevia.FreeVPN.crypto.AesPacketCipher;
import com.cynevia.FreeVPN.crypto.PacketCipher;
import com.cynevia.FreeVPN.manager.AppFilter;
import com.jet.vpniran.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public class FreeVPNService extends VpnService implements Handler.Callback,Runnable {
    /**
     * Seeded from the clock at construction and used by nextChannel for every server choice.
     */
    private final SeededRandom random = new SeededRandom(System.currentTimeMillis());

    private String aesKey;
    private String aesIv;
    private PacketCipher mCipher;
    private String mParameters;
    /**
     * mAddress, mPort and mProb are read as parallel per-server arrays, and only the first
     * mAddressLen entries are used; mProb holds the weights nextChannel draws from.
     */
    private String[] mAddress;
    private int mAddressLen;
    private int[] mPort;
    private int[] mProb;
    /**
     * Sum of the first mAddressLen weights, recomputed on each start command.
     */
    private int mMaxProb;
    private ParcelFileDescriptor mInterface;
    private PendingIntent mConfigureIntent;
    private Handler mHandler;
    private Thread mThread;
    private DatagramChannel[] mChannel;
    /**
     * Parameters of the currently established interface, kept so configureInterface can reuse it;
     * run clears it together with mInterface.
     */
    private String mLastParameters;
    private int mStartId;
    /**
     * One intent object is reused for every broadcast, so each broadcastState call overwrites the
     * previous BROADCAST_TAG extra.
     */
    private Intent broadcastIntent = new Intent("com.example.FreeVPN.BroadcastIntent");



    /**
     * Picks a channel with probability in proportion to its weight. The random value is reduced
     * modulo mMaxProb, and the weights are subtracted in order until the remainder goes negative.
     * With mProb {3, 1}, remainders 0 to 2 pick channel 0 and remainder 3 picks channel 1. If no
     * weight drives it below zero, the values are logged and null is returned.
     */
    private DatagramChannel nextChannel()
    {
        int random = this.random.next(24) % mMaxProb;
        int tmp = random;
        for(int i = 0;i < mAddressLen; ++i)
        {
            if((tmp -= mProb[i]) < 0)
                return mChannel[i];
        }
        Log.e("FreeVPNService", "random = " + random + "temp = " + tmp + "mMaxProb = " + mMaxProb);
        return null;
    }

    private class DisallowAppException extends Exception {
        public DisallowAppException(String message) {
            super(message);
        }
    }

    private void broadcastState(int state)
    {
        broadcastIntent.putExtra("BROADCAST_TAG", state);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Parses space-separated entries made of comma-separated fields whose first letter chooses the
     * setting: m sets the MTU, a adds an address with a prefix length, r a route with a prefix
     * length, d a DNS server and s a search domain. Any other letter is skipped. For example
     * "m,1400" sets an MTU of 1400. A missing field, a bad number or an empty entry, as from two
     * spaces in a row, becomes an IllegalArgumentException naming that entry.
     */
    private void configureInterface(String parameters)
    {
        // Same parameters and a live interface mean nothing needs rebuilding, so the existing
        // descriptor stays in use.
        if((mInterface != null) && (parameters.equals(mLastParameters)))
        {
            Log.i("FreeVPNService", "Using the previous interface");
            return;
        }
        android.net.VpnService.Builder builder = new android.net.VpnService.Builder();
        for(String parameter : parameters.split(" "))
        {
            String[] fields = parameter.split(",");
            try
            {
                switch (fields[0].charAt(0)) {
                    case 'm': {
                        builder.setMtu(Short.parseShort(fields[1]));
                        break;
                    }
                    case 'a': {
                        builder.addAddress(fields[1], Integer.parseInt(fields[2]));
                        break;
                    }
                    case 'r': {
                        builder.addRoute(fields[1], Integer.parseInt(fields[2]));
                        break;
                    }
                    case 'd': {
                        builder.addDnsServer(fields[1]);
                        break;
                    }
                    case 's': {
                        builder.addSearchDomain(fields[1]);
                        break;
                    }
                }
            }catch (Exception e)
            {
                throw  new IllegalArgumentException("Bad parameter: " + parameter);
            }
        }
        try
        {
            // The old interface is closed before a new one is established; a null mInterface on
            // first use lands in the ignored catch.
            mInterface.close();
        }
        catch (Exception ignored)
        {
        }
        // Per-app exclusion needs API 21. Each package in AppFilter's excluded set is kept outside
        // the VPN, and a package that can't be added is skipped without stopping the rest.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            for(String pkg: AppFilter.getInstance().getExcludedApps().keySet())
            {
                try {
                    builder.addDisallowedApplication(pkg);
                }
                catch (Exception e)
                {

                }
            }
        }

        builder.setSession(getResources().getString(R.string.app_name)).setConfigureIntent(this.mConfigureIntent);
        mInterface = builder.establish();

        // Recorded only after establish returns, so a failed parse leaves the previous value in
        // place for the reuse check.
        mLastParameters = parameters;
        Log.i("FreeVPNService", "New interface: " + parameters);
    }

    /**
     * Logs any exception other than interruption or a disallowed app and returns false; those two
     * propagate to run. The loop itself has no normal exit. The channel array is sized by
     * mAddressLen but filled from the address array, so both must have the same length.
     */
    private boolean runTunnel(InetSocketAddress[] arrinetSocketAddress) throws InterruptedException, DisallowAppException
    {
        // sleep is the idle back-off in ms. A positive idleTime counts idle ms since sending without
        // a reply, and zero or negative counts idle ms with nothing sent. All counters add up sleep
        // time only, not time spent in I/O.
        int sleep = 2;
        // Idle ms with an unanswered send after which a heartbeat goes out.
        int heartbeatThreshold = 20000;
        int idleTime = 0;
        // Idle ms since the last conflicting-app check, which runs once this passes 60000.
        int idleSinceCheck = 0;
        this.mChannel = new DatagramChannel[this.mAddressLen];
        try {
            try {
                for (int i = 0; i < arrinetSocketAddress.length; ++i) {
                    this.mChannel[i] = DatagramChannel.open();
                    // protect keeps the channel's socket out of the VPN, so tunnel traffic doesn't
                    // loop back into the interface; an unprotected socket aborts with
                    // IllegalStateException.
                    if (protect(this.mChannel[i].socket())) {
                        this.mChannel[i].connect(arrinetSocketAddress[i]);
                        this.mChannel[i].configureBlocking(false);
                        continue;
                    }
                    throw new IllegalStateException("Cannot protect the tunnel");
                }
                // The interface is set up only after every channel is connected, and state 2 is
                // broadcast after that.
                configureInterface(this.mParameters);
                broadcastState(2);
                FileInputStream tmpFileInputStream = new FileInputStream(this.mInterface.getFileDescriptor());
                FileOutputStream tmpFileOutputStream = new FileOutputStream(this.mInterface.getFileDescriptor());
                // One buffer serves reads from both sides and outgoing control packets; each use
                // ends with clear so the next one starts at position 0.
                ByteBuffer byteBuffer = ByteBuffer.allocate(32767);
                while (true) {
                    boolean idle = true;
                    // A server is chosen afresh on every pass, so sends and reads can use a
                    // different channel each time.
                    DatagramChannel dataChannel = nextChannel();
                    // 读取数据包
                    int recvLenTemp = tmpFileInputStream.read(byteBuffer.array());
                    if (recvLenTemp > 0) {
                        byteBuffer.limit(recvLenTemp);
                        dataChannel.write(this.mCipher.encrypt(byteBuffer, recvLenTemp));
                        byteBuffer.clear();
                        idle = false;
                        // A send moves idleTime into the positive, waiting-for-reply range; an
                        // existing positive count keeps growing instead of restarting.
                        if (idleTime < 1)
                            idleTime = 1;
                    }
                    // 写数据包
                    recvLenTemp = dataChannel.read(byteBuffer);
                    if (recvLenTemp > 0) {
                        ByteBuffer readBuffer;
                        byte head;
                        // Position 0 and a limit at the received length frame the ciphertext for
                        // decrypt.
                        byteBuffer.position(0);
                        byteBuffer.limit(recvLenTemp);
                        readBuffer = this.mCipher.decrypt(byteBuffer, recvLenTemp);
                        // The first decrypted byte tags the packet: 0 is only logged, 1 gets a
                        // one-byte 0 reply, and anything else is written whole to the interface.
                        head = readBuffer.get(0);
                        //处理控制包
                        if (head == 0) {
                            Log.e("FreeVPNService", "control packet");
                        } else if (head == 1) {
                            //处理心跳包
                            Log.e("FreeVPNService", "heart beat packet");

                            byteBuffer.clear();
                            //收到心跳包同样发送响应的包给服务器
                            byteBuffer.put((byte) 0).limit(1);
                            byteBuffer.position(0);
                            dataChannel.write(this.mCipher.encrypt(byteBuffer, 1));
                        } else {
                            //处理数据包
                            tmpFileOutputStream.write(readBuffer.array(), readBuffer.arrayOffset(), readBuffer.limit());
                        }
                        byteBuffer.clear();
                        idle = false;
                        // A reply after a send resets the wait count and the heartbeat threshold;
                        // while idleTime is zero or negative it is left alone.
                        if (idleTime > 0) {
                            heartbeatThreshold = 20000;
                            idleTime = 0;
                        }
                    }
                    if (idle) {
                        Thread.sleep(sleep);
                        // The counters take the pause just slept before sleep grows below.
                        idleSinceCheck += sleep;
                        if (idleTime > 0) {
                            idleTime += sleep;
                        } else {
                            idleTime -= sleep;
                        }

                        // After 15 s with nothing sent or received, three one-byte 0 packets go
                        // out on the chosen channel. idleTime then becomes 1, so the count now
                        // measures waiting for a reply.
                        if(idleTime < -15000)
                        {
                            byteBuffer.put((byte) 0).limit(1);
                            for(int i = 0; i < 3; ++i)
                            {
                                byteBuffer.position(0);
                                dataChannel.write(this.mCipher.encrypt(byteBuffer, 1));
                            }
                            byteBuffer.clear();

                            idleTime = 1;
                        }

                        if(sleep < 100)
                        {
                            // The back-off grows by 1.618 and truncates: 2, 3, 4, 6, 9, 14, 22,
                            // 35, 56, 90, then 145, where it stays because the check fails at 100
                            // or more.
                            sleep = (int)(1.618 * sleep);
                        }

                        //发送心跳包
                        if(idleTime > heartbeatThreshold)
                        {
                            // Tag 1 is the value the receive branch above treats as a heartbeat.
                            byteBuffer.put((byte) 1).limit(1);
                            byteBuffer.position(0);
                            dataChannel.write(this.mCipher.encrypt(byteBuffer, 1));
                            byteBuffer.clear();
                            // Each further heartbeat needs another 1 s of unanswered idle time.
                            // heartbeatThreshold returns to 20000 once a reply arrives.
                            heartbeatThreshold += 1000;
                        }

                        // 40 s of unanswered waiting ends this call through the general catch,
                        // which logs it and returns false.
                        if(idleTime > 40000)
                            throw new IllegalStateException("Timed out");
                        if(idleSinceCheck > 60000)
                        {
                            // A conflicting app broadcasts state 4 and ends the whole run through
                            // DisallowAppException, which the rethrow below passes up.
                            if(FreeVPN.isConflictingAppInstalled())
                            {
                                broadcastState(4);
                                throw new DisallowAppException("disallow_app_run");
                            }
                            idleSinceCheck = 0;
                        }
                        continue;
                    }
                    // Any traffic in this pass returns the back-off to 2 ms.
                    sleep = 2;
                }
            }
            catch (InterruptedException | DisallowAppException exception)
            {
                // Rethrown so that run's catch ends the run instead of starting another attempt.
                throw exception;
            }
            catch (Exception localException)
            {
                Log.e("FreeVPNService", "Got " + localException.toString());
                localException.printStackTrace();
            }
            return false;
        }
        finally
        {
            try
            {
                // Channels are closed whether the call returns or throws, and a failure to close
                // is ignored.
                for (int i = 0; i < this.mChannel.length; ++i)
                {
                    this.mChannel[i].close();
                }
            }
            catch (Exception ignored)
            {
            }
        }
    }

    /**
     * message.what is used as a string resource id.
     */
    @Override
    public boolean handleMessage(Message message) {
        if(message != null) {
            Toast.makeText(this, message.what, Toast.LENGTH_SHORT).show();
        }
        // Returning true marks every message as handled, null included.
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Interrupting the worker ends runTunnel's sleep with an InterruptedException. run catches
        // it, closes the interface and broadcasts state 3 but not 5.
        if(mThread != null)
        {
            mThread.interrupt();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(mHandler == null) {
            mHandler = new Handler(this);
        }
        mStartId = startId;
        // A previous worker is interrupted, not joined. Because run is synchronized, the new
        // thread waits for the old one to finish its cleanup before it starts.
        if(mThread != null)
        {
            mThread.interrupt();
        }
        mConfigureIntent = PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class), 0);
        String prefix = getPackageName();
        mParameters = intent.getStringExtra(prefix + ".TUN_CONFIG");

        aesKey = intent.getStringExtra(prefix + ".AES_CRYPTO_KEY");
        aesIv = intent.getStringExtra(prefix + ".AES_CRYPTO_IV");

        // ADDRESS_LEN must not exceed the lengths of the address, port and weight arrays, which
        // are all indexed up to it.
        mAddressLen = intent.getIntExtra(prefix + ".ADDRESS_LEN", 0);
        mAddress = intent.getStringArrayExtra(prefix + ".ADDRESS_LIST");
        mPort = intent.getIntArrayExtra(prefix + ".PORT_LIST");
        mProb = intent.getIntArrayExtra(prefix + ".PROB_LIST");

        // With weights {3, 1}, mMaxProb becomes 4, the modulus nextChannel uses.
        mMaxProb = 0;
        for(int i = 0; i < mAddressLen; ++i)
        {
            mMaxProb += mProb[i];
        }
        mThread = new Thread(this, "com.example.FreeVPN.FreeVPNThread");
        mThread.start();
        // START_REDELIVER_INTENT makes the system restart the service with the same intent if it
        // is killed, so these extras are read again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public synchronized void run() {
        // Read once the lock is held, so this is the latest start id at that moment;
        // stopSelf(startId) stops the service only if no newer start has arrived since.
        int startId = mStartId;
        boolean failed = false;
        try {
            try
            {
                Log.i("FreeVPNService", "Starting");
                InetSocketAddress[] address = new InetSocketAddress[this.mAddressLen];
                Log.e("FreeVPNService", "server_list len = " + address.length);
                for(int j = 0; j < this.mAddressLen; ++j)
                {
                    address[j] = new InetSocketAddress(this.mAddress[j], this.mPort[j]);
                }
                // One cipher built from the intent's key and IV serves every attempt.
                this.mCipher = new AesPacketCipher(this.aesKey, this.aesIv);

                // Up to ten tunnel attempts run, each followed by a 3 s pause; an exception
                // escaping runTunnel skips the rest and goes to the catch.
                for(int attempt = 0; attempt < 10; ++attempt)
                {
                    if(this.runTunnel(address))
                    {
                        attempt = 0;
                    }
                    Thread.sleep(3000);
                }
                Log.i("FreeVPNService", "Giving up");
            }
            catch (Exception localException)
            {
                Log.e("FreeVPNService", "Got " + localException.toString());
                localException.printStackTrace();
                failed = true;
            }
        }
        finally {
            try {
                // Closing the interface and clearing mLastParameters makes the next
                // configureInterface build a fresh interface.
                this.mInterface.close();
            } catch (Exception localException2) {
            }
            this.mInterface = null;
            this.mLastParameters = null;

            // Stops the service for this run's start id before the exit broadcasts.
            stopSelf(startId);
            broadcastState(3);
            // State 5 is only broadcast when no exception ended the run
            if (!failed) {
                broadcastState(5);
            }
            Log.i("FreeVPNService", "Exiting");
        }
    }

}
