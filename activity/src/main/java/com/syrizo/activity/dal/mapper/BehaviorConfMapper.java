/*
 * Loads behavior_conf rows for a set of ids.
 */
package com.syrizo.activity.dal.mapper;

import com.syrizo.activity.dal.entity.BehaviorConf;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import tk.mybatis.mapper.common.Mapper;

public interface BehaviorConfMapper extends Mapper<BehaviorConf> {

    /**
     * ids 为空时返回空列表
     */
    @Select("<script>SELECT * FROM behavior_conf WHERE 1 = 0 "
            + "<foreach collection='ids' item='id' open='OR id IN (' separator=',' close=')'>#{id}</foreach></script>")
    List<BehaviorConf> queryList(@Param("ids") Collection<Integer> ids);
}
