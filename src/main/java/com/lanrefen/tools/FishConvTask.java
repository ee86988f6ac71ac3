/*
 * Runnable that, after setParam, drops to background thread priority and passes id, id_max and the
 * thumbnail flag to ThetaTool.execConvertImage.
 */
package com.lanrefen.tools;

import android.os.Process;

public class FishConvTask implements Runnable{
    private ThetaTool mThetaTool;
    private int m_id;
    private int m_id_max;
    private boolean m_is_thumb;

    public void setParam(ThetaTool thetaTool, int id, int id_max, boolean is_thumb){
        mThetaTool = thetaTool;
        m_id = id;
        m_id_max = id_max;
        m_is_thumb = is_thumb;
    }

    @Override
    public void run(){
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        mThetaTool.execConvertImage(m_id, m_id_max, m_is_thumb);
    }
}
