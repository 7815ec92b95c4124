package callbacks;

import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;

/**
 * The rain-delay screen: the presenter hands it the controller's replies to the delay it sent.
 */
public interface ControllerDelayWateringView extends BaseView, UpdateFromRPC {
}
