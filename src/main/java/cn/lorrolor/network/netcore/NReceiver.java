/*
 * Hands incoming messages to NIMLogicManager.receive on a background thread in arrival order.
 * receiveMessage queues a message without blocking, and run takes them one at a time with a 200 ms
 * pause after each. start and stop only flip a shared flag, and start also launches the thread, or
 * replaces it if it has ended.
 */
package cn.lorrolor.network.netcore;

import cn.lorrolor.network.message.NIMMessage;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 接收消息的线程类
 *
 */
public class NReceiver implements Runnable {

    private LinkedBlockingQueue<NIMMessage> receiveMsgQueue =
            new LinkedBlockingQueue<>();
    private Thread receiverThread;
    private NIMLogicManager manager;
    private boolean isConnected;

    public NReceiver(String threadName, NIMLogicManager manager) {
        this.manager = manager;
        receiverThread = new Thread(this,threadName);
    }

    public void start(){
        isConnected = true;
        try {//守护
            // If the thread is still blocked in take after stop, it is alive, so start only sets
            // the flag again and that same thread carries on.
            if (!receiverThread.isAlive()) {
                receiverThread.start();
            }
        } catch (Exception e) {
            // A thread that has ended cannot be started again, so Thread.start throws and a new
            // thread with the same name takes over.
            receiverThread = new Thread(this, receiverThread.getName());
            receiverThread.start();
        }
    }

    public void stop(){
        isConnected =false;
    }

    public void receiveMessage(NIMMessage message){
        receiveMsgQueue.add(message);
    }

    @Override
    public void run() {
        while (true){
            if(isConnected){
                try {
                    // Blocks while the queue is empty; a message taken after stop is dropped and
                    // the thread ends.
                    NIMMessage message =  receiveMsgQueue.take();
                    if(isConnected){
                        if(message!=null){
                            manager.receive(message);
                        }
                        Thread.sleep(200);
                    }else{
                        break;
                    }
                } catch (InterruptedException e) {
                    continue;
                }
            }else{
                break;
            }
        }

    }
}
