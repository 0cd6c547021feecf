/*
 * Offers only the generic single-table CRUD that tk.mybatis Mapper provides for behavior_match.
 */
package com.syrizo.activity.dal.mapper;

import com.syrizo.activity.dal.entity.BehaviorMatch;

import tk.mybatis.mapper.common.Mapper;

public interface BehaviorMatchMapper extends Mapper<BehaviorMatch> {
}
