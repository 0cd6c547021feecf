package com.syrizo.activity.dal.mapper;

import com.syrizo.activity.dal.entity.OpConf;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import tk.mybatis.mapper.common.Mapper;

public interface OpConfMapper extends Mapper<OpConf> {

    /**
     * ids 为空时返回空列表
     */
    @Select("<script>SELECT * FROM op_conf WHERE 1 = 0 "
            + "<foreach collection='ids' item='id' open='OR id IN (' separator=',' close=')'>#{id}</foreach></script>")
    List<OpConf> queryList(@Param("ids") Collection<Integer> ids);
}
