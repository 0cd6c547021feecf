package com.syrizo.activity.sal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.syrizo.activity.component.RedisDLock;
import com.syrizo.activity.sal.biz.impl.BehaviorProcessImpl;
import com.syrizo.activity.sal.dto.req.StatisticReqDto;
import com.syrizo.activity.utils.SvgUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The small mains print what they show.
 */
class SmallMainsTest {

    private static String[] run(Executable main) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            main.execute();
        } finally {
            System.setOut(out);
        }
        return bytes.toString("UTF-8").split("\n");
    }

    @Test
    void mainsPrint() throws Throwable {
        String[] svg = run(() -> SvgUtils.main(new String[0]));
        assertTrue(svg[0].startsWith("<?xml") && svg[svg.length - 1].endsWith("</svg>"));
        // a single node still gets the arrow from the start marker
        List<List<Integer>> single = Lists.newArrayList();
        single.add(Lists.newArrayList(1));
        assertTrue(SvgUtils.getSvg(SvgUtils.caculatePoint(single), SvgUtils.caculateEdgs(single)).contains("<line x1=\"100\" y1=\"100\" x2=\"100\" y2=\"195\""));
        String[] hashes = run(() -> RedisDLock.main(new String[0]));
        assertEquals(32, hashes[0].length());
        assertEquals(hashes[0], hashes[1]);
        assertEquals("[20200214, 20200215, 20200216, 20200217, 20200218, 20200219, 20200220]",
                run(() -> StatisticReqDto.main(new String[0]))[0]);
        assertEquals("1-2-3", run(() -> BehaviorProcessImpl.main(new String[0]))[0]);
    }
}
