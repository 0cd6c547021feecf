/*
 * Stores and reads two kinds of configuration, behavior configs and operation configs, each
 * through its own mapper. Both add methods turn a ConfDto into an entity with the same field
 * mapping, pass it to insertSelective and return the mapper's int result unchanged. The get
 * methods pass lookups straight through. getBehaviorMap loads every behavior config into a map
 * keyed by id.
 */
package com.syrizo.activity.sal.service.impl;

import com.syrizo.activity.dal.entity.BehaviorConf;
import com.syrizo.activity.dal.entity.OpConf;
import com.syrizo.activity.dal.mapper.BehaviorConfMapper;
import com.syrizo.activity.dal.mapper.OpConfMapper;
import com.syrizo.activity.sal.dto.req.ConfDto;
import com.syrizo.activity.sal.service.ConfService;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConfServiceImpl implements ConfService {

    @Autowired
    BehaviorConfMapper behaviorConfMapper;
    @Autowired
    OpConfMapper opConfMapper;


    @Override
    public int addBehaviorConf(ConfDto params) {
        return behaviorConfMapper.insertSelective(buildBehavior(params));
    }

    @Override
    public int addOpconf(ConfDto params) {
        return opConfMapper.insertSelective(buildOp(params));
    }

    @Override
    public BehaviorConf getBehaviorConf(int confId) {
        return behaviorConfMapper.selectByPrimaryKey(confId);
    }

    @Override
    public List<BehaviorConf> getBehaviorConfs(List<Integer> confIds) {
        return behaviorConfMapper.queryList(confIds);
    }

    @Override
    public Map<Integer, BehaviorConf> getBehaviorMap() {
        // Reads the whole table on every call. A duplicate id would make toMap throw
        // IllegalStateException.
        return behaviorConfMapper.selectAll().stream().collect(Collectors.toMap(item -> item.getId(), Function.identity()));
    }

    @Override
    public OpConf getOpConf(int confId) {
        return opConfMapper.selectByPrimaryKey(confId);
    }

    @Override
    public List<OpConf> getOpConf(List<Integer> confIds) {
        return opConfMapper.queryList(confIds);
    }

    private BehaviorConf buildBehavior(ConfDto params) {
        BehaviorConf conf = new BehaviorConf();
        conf.setId(params.getId());
        // Context fields are stored as one comma-joined string, so [userId, orderId] becomes
        // "userId,orderId". GraphDefineServiceImpl later splits this string on commas when it
        // validates graphs.
        conf.setContextFields(String.join(",", params.getContextFields()));
        // The narrowing cast keeps only the low 8 bits, so a system value of 300 is stored as 44.
        conf.setSystem((byte) params.getSystem());
        conf.setRemark(params.getRemark());
        return conf;
    }

    private OpConf buildOp(ConfDto params) {
        OpConf conf = new OpConf();
        conf.setId(params.getId());
        // Uses the same comma-joined form as behavior configs, which getOpFields splits when it
        // checks which fields an operation needs.
        conf.setContextFields(String.join(",", params.getContextFields()));
        conf.setSystem((byte) params.getSystem());
        conf.setRemark(params.getRemark());
        return conf;
    }
}
