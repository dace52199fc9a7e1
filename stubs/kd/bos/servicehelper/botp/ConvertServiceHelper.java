/*
 * Stand-in for the kd.bos platform: converts (pushes) saved source bills into new target bills by
 * the rules in convert-rules.tsv beside this file. Same-named header and entry values are copied,
 * entry fields of another name by the rule; each target entry gets mainbillid and mainbillentryid.
 * One target bill per source bill that has rows to convert, its rows in the source entries' order.
 */
package kd.bos.servicehelper.botp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertServiceHelper {
    private static final List<String> NOT_COPIED = Arrays.asList("id", "billno", "billstatus");

    public static ConvertOperationResult push(PushArgs args) {
        List<SourceBillReport> reports = new ArrayList<>();
        List<DynamicObject> targets = new ArrayList<>();
        String[] rule = findRule(args);
        if (rule == null) {
            return new ConvertOperationResult(false, String.format("no conversion rule %s from %s to %s",
                    args.getRuleId(), args.getSourceEntityNumber(), args.getTargetEntityNumber()), reports, targets);
        }
        Map<Object, List<ListSelectedRow>> rowsByBill = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            rowsByBill.computeIfAbsent(row.getPrimaryKeyValue(), pk -> new ArrayList<>()).add(row);
        }
        boolean failed = false;
        for (Map.Entry<Object, List<ListSelectedRow>> bill : rowsByBill.entrySet()) {
            SourceBillReport report = convert(rule, bill.getKey(), bill.getValue(), targets);
            failed |= !report.isSuccess();
            if (args.isBuildConvReport()) {
                reports.add(report);
            }
        }
        boolean success = !failed || !targets.isEmpty();
        return new ConvertOperationResult(success, success ? "" : "no source bill was converted", reports, targets);
    }

    private static SourceBillReport convert(String[] rule, Object pk, List<ListSelectedRow> rows,
            List<DynamicObject> targets) {
        DynamicObject source = BusinessDataServiceHelper.loadSingleFromCache(pk, rule[1], "id");
        if (source == null) {
            return new SourceBillReport(String.valueOf(pk), String.format("source bill %s of %s does not exist",
                    pk, rule[1]), new ArrayList<>());
        }
        DynamicObjectCollection entries = source.getDynamicObjectCollection(rule[2]);
        // Target rows follow the source entries' order, whatever order the rows were selected in.
        Set<DynamicObject> picked = new TreeSet<>(Comparator.comparingInt(entries::indexOf));
        List<String> missing = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            if (row.getEntryEntityKey() == null) {
                picked.addAll(entries);
                continue;
            }
            DynamicObject entry = rule[2].equals(row.getEntryEntityKey()) ? entries.stream()
                    .filter(each -> String.valueOf(each.getPkValue()).equals(String.valueOf(row.getEntryPrimaryKeyValue())))
                    .findFirst().orElse(null) : null;
            if (entry == null) {
                missing.add(row.getEntryEntityKey() + " " + row.getEntryPrimaryKeyValue());
            } else {
                picked.add(entry);
            }
        }
        List<SourceRowReport> rowReports = new ArrayList<>();
        picked.forEach(entry -> rowReports.add(new SourceRowReport(entries.indexOf(entry) + 1)));
        String billNo = source.getString("billno");
        if (!missing.isEmpty()) {
            return new SourceBillReport(billNo, "source entries do not exist: " + missing, rowReports);
        }
        if (!picked.isEmpty()) {
            DynamicObject target = new DynamicObject(new MainEntityType(rule[3]));
            copy(source, target);
            DynamicObjectCollection targetEntries = target.getDynamicObjectCollection(rule[4]);
            for (DynamicObject entry : picked) {
                DynamicObject targetEntry = targetEntries.addNew();
                copy(entry, targetEntry);
                for (String mapping : rule[5].split(",")) {
                    String[] fields = mapping.split("=");
                    if (fields.length == 2) {
                        targetEntry.set(fields[0], entry.get(fields[1]));
                    }
                }
                targetEntry.set("mainbillid", source.getPkValue());
                targetEntry.set("mainbillentryid", entry.getPkValue());
            }
            targets.add(target);
        }
        return new SourceBillReport(billNo, null, rowReports);
    }

    private static void copy(DynamicObject from, DynamicObject to) {
        from.getValues().forEach((name, value) -> {
            if (!NOT_COPIED.contains(name) && !(value instanceof DynamicObjectCollection)) {
                to.set(name, value);
            }
        });
    }

    /**
     * The rule is searched for again in the bundled file on every push, and the first line that
     * matches wins; the platform takes its conversion rules from the rules configured in it, not
     * from a file beside the class.
     */
    private static String[] findRule(PushArgs args) {
        boolean byId = args.getRuleId() != null && !args.getRuleId().isEmpty();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                ConvertServiceHelper.class.getResourceAsStream("convert-rules.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] rule = line.split("\t");
                if (line.startsWith("#") || rule.length < 6 || (byId && !rule[0].equals(args.getRuleId()))) {
                    continue;
                }
                if (rule[1].equals(args.getSourceEntityNumber()) && rule[3].equals(args.getTargetEntityNumber())) {
                    return rule;
                }
            }
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
