package kd.taxc.tsate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.BeforeEach;

/** Base of the job tests: example/seed.json afresh before each test, the README's calls through Host, the rows they wrote. */
public abstract class JobTest {

    public static final String MSP = "kd.taxc.tsate.mservice.MessageSendPlugin";
    public static final String DDP = "kd.taxc.tsate.mservice.DirectDeclarePlugin";

    @BeforeEach
    protected void load() {
        Host.load("example/seed.json");
    }

    /** Calls the class with example/<callFile>.json; the key/value pairs after it replace the file's. */
    protected static ApiResult run(String className, String callFile, Object... keyValues) {
        try {
            Map<String, Object> call = JSON.parseObject(new String(Files.readAllBytes(Paths.get("example", callFile + ".json")), StandardCharsets.UTF_8));
            for (int i = 0; i < keyValues.length; i += 2) {
                call.put((String) keyValues[i], keyValues[i + 1]);
            }
            return (ApiResult) Host.call(className, call);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A qxy job: starts its task, refreshes while the task runs (the record stays running), refreshes again. */
    protected static void startAndRefresh(String callFile, Object... keyValues) {
        ApiResult start = run(MSP, callFile, keyValues);
        assertTrue(start.getSuccess(), start.getMessage());
        assertEquals("2", run(MSP, callFile + "_refresh", keyValues).getErrorCode());
        run(MSP, callFile + "_refresh", keyValues);
    }

    protected static DynamicObject row(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    protected static String status(long recordId) {
        return row("tsate_declare_record", recordId).getString("executestatus");
    }

    protected static DynamicObject[] rows(String entity, String fields, String key, Object value) {
        return BusinessDataServiceHelper.load(entity, fields, key == null ? new QFilter[0] : new QFilter[]{new QFilter(key, "=", value)});
    }

    /** Sets field on the row of entity whose key is keyValue (a new row when there is none). */
    protected static void set(String entity, String key, Object keyValue, String field, Object value) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(entity, "id," + field, new QFilter[]{new QFilter(key, "=", keyValue)});
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(entity);
            row.set(key, keyValue);
        }
        row.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
