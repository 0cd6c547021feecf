/*
 * Manages behavior and operation configurations: adding either kind from a ConfDto and reading
 * them by single int id or by id list; behavior configs can also be fetched as a map keyed by
 * Integer id.
 */
package com.syrizo.activity.sal.service;

import com.syrizo.activity.dal.entity.BehaviorConf;
import com.syrizo.activity.dal.entity.OpConf;
import com.syrizo.activity.sal.dto.req.ConfDto;

import java.util.List;
import java.util.Map;

public interface ConfService {
    /**
     * 添加行为
     */
    int addBehaviorConf(ConfDto dto);
    /**
     * 添加操作
     */
    int addOpconf(ConfDto dto);

    BehaviorConf getBehaviorConf(int id);

    List<BehaviorConf> getBehaviorConfs(List<Integer> ids);

    Map<Integer, BehaviorConf> getBehaviorMap();

    OpConf getOpConf(int id);

    List<OpConf> getOpConf(List<Integer> ids);
}
