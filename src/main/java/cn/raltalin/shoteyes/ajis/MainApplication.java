package cn.raltalin.shoteyes.ajis;

import com.facebook.react.ReactApplication;

/**
 * Adds nothing; all behaviour is inherited from com.tallevik.MainApplication.
 */
public class MainApplication extends com.tallevik.MainApplication implements ReactApplication {

}
