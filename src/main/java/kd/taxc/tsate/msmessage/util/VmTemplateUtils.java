/*
 * Renders message text from classpath Velocity templates. One engine is built at class
 * initialisation. generateFromTemplate copies the caller's map into a fresh context, merges the
 * named template and returns the text, turning blank paths and runtime failures into
 * MessageException.
 */
package kd.taxc.tsate.msmessage.util;

import java.io.StringWriter;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.taxc.tsate.msmessage.exception.MessageException;
import kd.taxc.tsate.velocity.Calculate;
import kd.taxc.tsate.velocity.CalculateSavaValue;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * 按类路径上的 velocity 模板生成报文，可用指令 #cal、#calValue
 */
public class VmTemplateUtils {

    private static final String ENCODING = "UTF-8";

    /**
     * Shared by all calls and built once when the class loads, so a bad setting fails class
     * initialisation.
     */
    private static final VelocityEngine ENGINE = createEngine();

    private static VelocityEngine createEngine() {
        VelocityEngine engine = new VelocityEngine();
        engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        engine.setProperty(RuntimeConstants.INPUT_ENCODING, ENCODING);
        engine.setProperty(RuntimeConstants.CUSTOM_DIRECTIVES, Calculate.class.getName() + "," + CalculateSavaValue.class.getName());
        engine.init();
        return engine;
    }

    public static String generateFromTemplate(String templatePath, Map<?, ?> data) throws MessageException {
        if (StringUtils.isBlank(templatePath)) {
            throw new MessageException(ResManager.loadKDString("未找到报文模板", "VmTemplateUtils_0", "taxc-tsate-mservice", new Object[0]));
        }
        VelocityContext context = new VelocityContext();
        // Keys become strings via String.valueOf, so key 1 and key "1" collide and the later one
        // wins; a null map throws before the try.
        data.forEach((key, value) -> context.put(String.valueOf(key), value));
        StringWriter writer = new StringWriter();
        try {
            // Template lookup happens on every call; a missing template raises a runtime exception
            // that is wrapped below together with the path.
            ENGINE.getTemplate(templatePath, ENCODING).merge(context, writer);
        } catch (RuntimeException e) {
            throw new MessageException(ResManager.loadKDString("报文模板[%1$s]生成失败：%2$s", "VmTemplateUtils_1", "taxc-tsate-mservice",
                    new Object[]{templatePath, e.getMessage()}), e);
        }
        return writer.toString();
    }
}
