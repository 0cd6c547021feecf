package com.syrizo.activity.sal.service;

/**
 * <p>
 *  服务类
 * </p>
 *
 */
public interface BehaviorConfService{
}
