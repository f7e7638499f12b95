/*
 * Names of the system variables, gathered in SYSTEM_VARIABLES, a case-insensitive set, so
 * membership checks ignore letter case.
 */
package com.garnolor.adt.core;

import com.garnolor.dqc.commons.util.CaseInsensitiveSet;

import java.util.Arrays;
import java.util.Set;

public interface IEwfConstants {
    public String EWF_EXEC_TMP_DIR = "ewf_private_folder";
    public String EWF_EXEC_ID = "ewf_execution_id";
    public String EWF_WORKFLOW_ID = "ewf_workflow_id";
    public String EWF_USER_NAME = "ewf_user_name";
    
    public Set<String> SYSTEM_VARIABLES = new CaseInsensitiveSet(
            Arrays.asList(EWF_EXEC_TMP_DIR, EWF_EXEC_ID, EWF_WORKFLOW_ID, EWF_USER_NAME));
}
