/*
 * Sends queued messages through NIMLogicManager.sendMsg on a background thread, one at a time in
 * queue order, with a 200 ms pause after each. sendMessage enqueues a message without blocking.
 * start and stop flip a shared flag, and start relaunches the thread if it has ended.
 */
package cn.lorrolor.network.netcore;

import cn.lorrolor.network.message.NIMMessage;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 发送消息的线程类
 *
 */
public class NSender implements Runnable{
    private LinkedBlockingQueue<NIMMessage> sendMsgQueue =
            new LinkedBlockingQueue<>();
    private boolean isConnected;
    private NIMLogicManager manager;
    private Thread senderThread;


    public NSender(String threadName,NIMLogicManager manager) {
        this.manager = manager;
        senderThread = new Thread(this,threadName);
    }

    public void start(){
        isConnected = true;
        try {//守护
            if (!senderThread.isAlive()) {
                senderThread.start();
            }
        } catch (Exception e) {
            senderThread = new Thread(this, senderThread.getName());
            // Reached when the thread has ended and Thread.start throws; a new thread with the
            // same name replaces it.
            senderThread.start();
        }
    }

    public void stop(){
        isConnected = false;
    }

    public void sendMessage(NIMMessage nimMessage){
        sendMsgQueue.add(nimMessage);
    }

    @Override
    public void run() {
        while (true){
            if(isConnected){
                try {
                    NIMMessage message =  sendMsgQueue.take();
                    if(isConnected){
                        if(message!=null){
                            manager.sendMsg(message);
                        }
                        Thread.sleep(200);
                    }else{
                        break;
                    }
                } catch (Exception e) {
                    // Any failure from sendMsg is printed and the loop goes on to the next
                    // message, so one bad message does not end the thread.
                    e.printStackTrace();
                }
            }else{
                break;
            }
        }

    }
}
