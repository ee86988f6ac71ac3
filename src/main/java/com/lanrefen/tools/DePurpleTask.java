/*
 * Runnable that, once setParam has stored its arguments, lowers its thread to background priority
 * and calls ThetaTool.execDePurpleEeach with id and id_max.
 */
package com.lanrefen.tools;

import android.os.Process;

public class DePurpleTask implements Runnable{
    private ThetaTool mThetaTool;
    private int m_id;
    private int m_id_max;

    public void setParam(ThetaTool thetaTool, int id, int id_max){
        mThetaTool = thetaTool;
        m_id = id;
        m_id_max = id_max;
    }

    @Override
    public void run(){
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        mThetaTool.execDePurpleEeach(m_id, m_id_max);
    }
}
