package com.syrizo.activity.sal.biz;

import com.syrizo.activity.dto.Behavior;

/**
 * 对行为进行处理，构成或者更新活动，驱动活动流程推动
 */
public interface BehaviorProcess {

    /**
     * 处理行为
     * @param behavior
     */
    void process(Behavior behavior);


    /**
     * 处理超时行为的活动分支
     */
    void processTimeOutBehavior();

}
