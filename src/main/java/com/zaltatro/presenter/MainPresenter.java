/*
 * Contract for loading the controller list and storing a new controller order, plus RPC update
 * callbacks.
 */
package com.zaltatro.presenter;

import com.zaltatro.rainbirdlib.model.RBOrderedModel;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;

import java.util.ArrayList;

public interface MainPresenter extends BasePresenter, UpdateFromRPC {
    void loadControllers();
    void updateControllers(ArrayList<RBOrderedModel> controllers);
}
