/*
 * Runs agent startup in the background. It sets the global context and checks prerequisites, then
 * loads config, installs CrashHandler as the default uncaught-exception handler, and runs setup,
 * report initialization and caching, in that order.
 */
package com.testin.agent.core;

import com.testin.agent.base.TestinGVariables;
import com.testin.agent.base.TestinLog;
import com.testin.agent.util.AgentSetup;

class InitThread extends Thread {
	final AgentCore agent;
	InitThread(AgentCore agent){
		this.agent = agent;
	}
	@Override
	public void run() {
		try {
			TestinGVariables.getInstance().context=agent.context;
			// If prerequisites fail, nothing further is initialized and no crash handler is
			// installed.
			if(!agent.checkPrerequisites()){
				TestinLog.log("TestinAgent Init Failled.");
				return;
			}
			agent.initConfig(agent.context);
			Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance(agent.context));
			AgentSetup.setup(agent.context);
			agent.initReport(agent.context);
			agent.startCache(agent.context);
			TestinLog.log("TestinAgent Init Successed");
		} catch (Exception e) {
			TestinLog.log("TestinAgent Init Failled.");
			// A failure at any step is logged and handed to CrashHandler.
			CrashHandler.reportException(e);
		}
		
		super.run();
	}

}
