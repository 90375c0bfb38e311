package com.ellemex.message.lib;

import android.os.Bundle;

/**
 * UI after the destruction of the parent specifies the new subclass, which is used primarily to change the layers 
 *
 */
public class ChangeLayerMessage extends BaseMessage {
    /**
     * The next object Class subclasses
     */
    private Class<?> m_data;
    /**
     * Tab the subscript
     */
    private int m_tab_idx;
    /**
     * To switch to this tab 
     */
    private boolean m_is_show_tab;
    private Bundle m_bundle;

    public ChangeLayerMessage(){   	
    }

    public Class<?> getObject() {
        return m_data;
    }
    public void setObject(Class<?> obj) {
    	m_data=obj;
    }

    public int getTabIdx() {
        return m_tab_idx;
    }

    public void setTabIdx(int m_tab_idx) {
        this.m_tab_idx = m_tab_idx;
    }

    public boolean getIsShowTab() {
        return m_is_show_tab;
    }

    public void setIsShowTab(boolean m_is_show_tab) {
        this.m_is_show_tab = m_is_show_tab;
    }
    public Bundle getBundle() {
        return m_bundle;
    }

    public void setBundle(Bundle bundle) {
        this.m_bundle = bundle;
    }
}
