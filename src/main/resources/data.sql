INSERT IGNORE INTO FF_MODE (modeId, modePid, modeComp, modeName, modeType, modeTier, modeTag, modeIdx, modeInForm, modeInTmpl, modeInFlow, modeFormNo, modeTmplNo, modeBizNo, modeState)
VALUES ('0', '', '0', 'root', '0', 0, '0', '0', '0', '0', '0', 'formNo00', 'tmplNo00', 'bizNo00', '1');

INSERT IGNORE INTO FF_NODE (nodeComp, nodeNo, nodeFlowNo, nodeName, nodeParent, nodeStyle, nodeTier, nodeRules)
VALUES ('0', '01', 'flowNo00', '审批流程', '0', '1', 1, '[]');

INSERT IGNORE INTO FF_NODE (nodeComp, nodeNo, nodeFlowNo, nodeName, nodeParent, nodeStyle, nodeTier, nodeIssue, nodeRules)
VALUES ('0', '0101', 'flowNo00', '审批', '01', '0', 2, '0', '[]');
