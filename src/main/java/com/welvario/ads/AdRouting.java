/*
 * Keeps the ad providers created at init in the order they were added and forwards plugin requests
 * to them. addAd links each new provider to the one before it through addNext, forming a chain
 * headed by the first provider. Banner open, hide, show and close, consent, and the interstitial
 * and rewarded open calls go only to that head, whose own code passes banner operations along the
 * chain. Loading and callback registration are sent to every provider directly. Every method does
 * nothing while no provider has been added.
 */
package com.welvario.ads;

import android.view.ViewGroup;

import java.util.Iterator;
import java.util.Stack;

import org.apache.cordova.CallbackContext;

public class AdRouting {
    /**
     * Used as an ordered list: firstElement is the earliest added provider, and iteration runs
     * from the first added to the last.
     */
    Stack<Ad> stackAd = new Stack<Ad>();

    /**
     * Never reset, not even by closeBanner, so once one openBanner has reached a provider every
     * later call closes before it reopens.
     */
    int numCallOpenBanner = 0;
    /**
     * The new ad is handed to the current last one before the push, so adding A, B and C links A
     * to B and B to C.
     */
    public void addAd(Ad ad){
        if(!this.stackAd.empty())
            this.stackAd.lastElement().addNext(ad);
        this.stackAd.push(ad);
    }

    public void closeBanner(){
        if(this.stackAd.isEmpty())
            return;
        this.stackAd.firstElement().closeBanner();
    }

    public void hideBanner(){
        if(this.stackAd.isEmpty())
            return;
        this.stackAd.firstElement().hideBanner();
    }

    public boolean isEmpty(){
        return this.stackAd.isEmpty();
    }

    public void loadInterstitial(){
        if(this.stackAd.isEmpty())
            return;
        for(Ad ad:this.stackAd){
            ad.loadInterstitial();
        }
    }

    public void loadRewarded(){
        if(this.stackAd.isEmpty())
            return;
        for(Ad ad:this.stackAd){
            ad.loadRewarded();
        }
    }

    public void openBanner(ViewGroup parentView, ViewGroup contentWebView, boolean bannerTop, String iErr) {
        if(this.stackAd.isEmpty())
            return;
        Ad ad = this.stackAd.firstElement();
        //если OpenBanner уже вызывался, то закрываем
        if (numCallOpenBanner > 0)
            ad.closeBanner();
        ad.openBanner(parentView,contentWebView, bannerTop, iErr);
        numCallOpenBanner++;
    }

    public void openInterstitial(String err){
        if(this.stackAd.isEmpty())
            return;
        this.stackAd.firstElement().openInterstitial(err);
    }

    public void openRewarded(String err){
        if(this.stackAd.isEmpty())
            return;
        this.stackAd.firstElement().openRewarded(err);
    }

    public void setCallbackBanner(CallbackContext callback){
        if(this.stackAd.isEmpty())
            return;
        for(Ad ad:this.stackAd){
            ad.setCallbackBanner(callback);
        }
    }

    public void setCallbackInterstitial(CallbackContext callback){
        if(this.stackAd.isEmpty())
            return;
        for(Ad ad:this.stackAd){
            ad.setCallbackInterstitial(callback);
        }
    }

    public void setCallbackRewarded(CallbackContext callback){
        if(this.stackAd.isEmpty())
            return;
        for(Ad ad:this.stackAd){
            ad.setCallbackRewarded(callback);
        }
    }

    public void setNpa(boolean state){
        if(this.stackAd.isEmpty())
            return;
        this.stackAd.firstElement().setNpa(state);
    }

    public void showBanner(){
        if(this.stackAd.isEmpty())
            return;
        this.stackAd.firstElement().showBanner();
    }
}
