/*
 * Mapper giving the data-scope tests insert, list and paged queries on ScopedRecord rows.
 */
package com.crm.auth.mapper;

import com.crm.auth.domain.entity.ScopedRecord;
import com.crm.base.mapper.CrmBaseMapper;

public interface ScopedRecordMapper extends CrmBaseMapper<ScopedRecord> {
}
