/*
 * Performs row-level reads and writes for one EwfTable on top of the persistence layer. The
 * selects behind visit, findByPk and count are all built by createSelect, which joins equality
 * filters from an attribute map with optional ordering, paging and a caller-supplied filter hook.
 * update, create and delete issue statements directly against the table's physical definition.
 * Every method except runInTransaction takes its transaction from the caller, so several calls are
 * grouped by running them inside runInTransaction.
 */
package com.garnolor.adt.runtime.state.storage.db;

import com.garnolor.adt.persistence.EwfOrderDefinition;
import com.garnolor.adt.persistence.EwfPaging;
import com.garnolor.adt.persistence.EwfTableAccessor;
import com.garnolor.adt.persistence.EwfTableRow;
import com.garnolor.xrdm.dblayer.persistence.IRdmBatchUpdate;
import com.garnolor.xrdm.dblayer.persistence.IRdmExecute;
import com.garnolor.xrdm.dblayer.persistence.IRdmInsertStmt;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.IRdmRow;
import com.garnolor.xrdm.dblayer.persistence.IRdmSelect;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements;
import com.garnolor.xrdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmFilterDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class EwfDbTableAccessorImpl implements EwfTableAccessor {

	private final IRdmPersistenceLayer layer;

	private final EwfTable table;

	EwfDbTableAccessorImpl(IRdmPersistenceLayer layer, EwfTable table) {
		this.layer = layer;
		this.table = table;
	}
	
	@Override
	public void runInTransaction(IRdmTransaction.IRdmTransactionRunner<Boolean> runner) {
		// A null runner is ignored; otherwise each call creates a new transaction and runs the
		// runner in it.
		Optional.ofNullable(runner).ifPresent(r -> {
			final Boolean b = layer.createTransaction().run(r);
		});
	}

	private IRdmSelect createSelect(IRdmTransaction t, final Map<String, Object> attributes,
			final List<EwfOrderDefinition> ordering, EwfPaging paging,
			BiConsumer<RdmFilterDefinition, RdmFilterDefinition.IRdmMultiOperator> additionaFilterCustomizer) {
		// Selects every column of the physical table so that createResultRow can build a complete
		// EwfTableRow.
		final IRdmSelect select = t
				.createSelect(t.createSqlBuilder().append("select * from ").append(table.getPhysicalTable()),
						table.getPhysicalTable().getColumns(), null);
		// With paging, the filter carries the offset and row count; without it, the select is not
		// limited.
		RdmFilterDefinition filter = paging != null ? select.createFilter(paging.getOffset(), paging.getCount())
				: select.createFilter();
		// Order entries apply in list order, each column resolved by name through
		// table.findColumn.
		Optional.ofNullable(ordering).ifPresent(orders -> orders
				.forEach(el -> filter.addColumnOrderBy(table.findColumn(el.getColumnName()), el.isDesc())));
		// All conditions share one AND root; the customizer receives this operator so its own
		// conditions are ANDed with the attribute ones.
		RdmFilterDefinition.IRdmMultiOperator multiOperator = filter.createMultiOperator("and");
		filter.setRootExpression(multiOperator);

		// Each attribute becomes column = literal typed by its column, e.g. {inst_id: "7",
		// task_name: "a"} gives inst_id = "7" and task_name = "a".
		Optional.ofNullable(attributes).ifPresent(ops -> ops.forEach((key, value) -> {
			IRdmTableNaturalColumn column = table.getPhysicalTable().getColumn(key);
			multiOperator.addExpression(filter.createBinaryOperator("=", filter.createColumnExpression(column),
					filter.createLiteralExpression(value, column.getType())));
		}));
		Optional.ofNullable(additionaFilterCustomizer).ifPresent(customizer -> customizer.accept(filter, multiOperator));
		return select;
	}

	@Override
	public void visit(
			Consumer<EwfTableRow> visitor, 
			Map<String, Object> attributes,
			List<EwfOrderDefinition> ordering, 
			EwfPaging paging,
			BiConsumer<RdmFilterDefinition, RdmFilterDefinition.IRdmMultiOperator> advancedFilterCustomizer, 
			IRdmTransaction transaction) {
		final IRdmSelect select = createSelect(transaction, attributes, ordering, paging, advancedFilterCustomizer);
		// Each fetched row is converted by the table and handed to the visitor.
		select.selectBig(row -> {
			visitor.accept(table.createResultRow(row));
			return true;
		});
	}

	@Override
	public EwfTableRow findByPk(String pk, Object value, IRdmTransaction t) {
		final EwfTableRow[] output = new EwfTableRow[1];
		// A select with the single condition pk = value and no ordering, paging or hook.
		final IRdmSelect select = createSelect(t, Collections.singletonMap(pk, value), null, null, null);
		List<IRdmRow> result = select.select();
		// Only the first matching row is returned; no match gives null.
		if (result.isEmpty()) {
			output[0] = null;
		} else {
			output[0] = table.createResultRow(result.get(0));
		}
		return output[0];
	}

	@Override
	public void update(EwfTableRow obj, String pkColumn, IRdmTransaction t) {
		// Every field of the row, including the key if present, becomes a SET pair typed by its
		// column.
		final List<IRdmStatements.RdmUpdateColumnsPair> updateColumns = obj.getFields().stream()
				.map(field -> new IRdmStatements.RdmUpdateColumnsPair(table.findColumn(field.getName()),
						new IRdmSelect.RdmSelectParameter(table.findColumn(field.getName()).getType(), field.getValue())))
				.collect(Collectors.toList());
		final IRdmTableNaturalColumn naturalPkColumn = table.findColumn(pkColumn);
		final Collection<IRdmSelect.RdmSelectParameter> selectParams = new ArrayList<IRdmSelect.RdmSelectParameter>();
		// The WHERE value is the row's own key value, so obj must hold pkColumn; e.g. key id with
		// value "7" updates the row whose id is "7".
		selectParams.add(new IRdmSelect.RdmSelectParameter(naturalPkColumn.getType(), obj.getValue(pkColumn)));
		final IRdmStatements.RdmUpdatePart whereClause = new IRdmStatements.RdmUpdatePart(
				t.createSqlBuilder().append(naturalPkColumn).append("=?"), selectParams);
		final IRdmBatchUpdate bu = t.createUpdate(table.getPhysicalTable(), null, whereClause, updateColumns, null);
		bu.execute();
	}

	@Override
	public long count(Map<String, Object> attrs,
			BiConsumer<RdmFilterDefinition, RdmFilterDefinition.IRdmMultiOperator> advancedFilterCustomizer, IRdmTransaction t) {
		// Same filters as visit, without ordering or paging.
		final IRdmSelect select = createSelect(t, attrs, null, null, advancedFilterCustomizer);
		return select.count();
	}

	@Override
	public EwfTableRow create(Map<String, Object> attr, IRdmTransaction t) {
		// The insert lists exactly the map's keys, so columns absent from the map are left out of
		// the statement.
		final List<IRdmTableNaturalColumn> cols = attr.keySet().stream()
				.map(columnName -> table.getPhysicalTable().getColumn(columnName)).collect(Collectors.toList());
		final IRdmInsertStmt stmt = t.createInsert(table.getPhysicalTable(),
				cols.toArray(IRdmTableNaturalColumn.EMPTY_ARRAY));
		// Values are keyed by column object and read from attr by that column's name.
		stmt.insert(cols.stream().collect(HashMap::new, (m, k) -> m.put(k, attr.get(k.getName())), HashMap::putAll));
		// The returned row wraps the given map and is not read back from the database.
		return new EwfTableRow(attr);
	}

	@Override
	public long delete(Map<String, Object> where, IRdmTransaction t) {
		final IRdmSqlBuilder sqlb = t.createSqlBuilder();
		sqlb.append("delete from ").append(table);
		final IRdmExecute execute;
		// A null or empty map adds no WHERE clause, so the delete covers the whole table.
		if (where != null && !where.isEmpty()) {
			sqlb.append(" where (");
			{
				boolean first = true;
				// Produces e.g. where (a = ? and b = ?), one placeholder per entry.
				for (final Map.Entry<String, Object> entry : where.entrySet()) {
					if (!first) {
						sqlb.append(" and ");
					} else {
						first = false;
					}
					final IRdmTableNaturalColumn column = table.getPhysicalTable().getColumn(entry.getKey());
					sqlb.append(column).append(" = ?");
				}
			}
			sqlb.append(")");
			{
				// Placeholders are numbered from 1; this loop walks the same map in the same order
				// as the one above, so each value binds to the placeholder built for its column.
				int counter = 1;
				execute = t.createExecute(sqlb);
				for (final Map.Entry<String, Object> entry : where.entrySet()) {
					execute.setValue(counter++, entry.getValue(),
							table.getPhysicalTable().getColumn(entry.getKey()).getType());
				}
			}
		} else {
			execute = t.createExecute(sqlb);
		}
		// Returns whatever count execute reports.
		return execute.execute();
	}
}
