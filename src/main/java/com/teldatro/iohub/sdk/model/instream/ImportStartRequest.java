/*
 * Holds the settings for starting an import as a mutable bean: each setter stores its argument as
 * passed and each getter hands it back, with no checks, defaults or copying. Any reference field
 * may stay null, and fields can be set in any order. equals, hashCode and toString each read every
 * field through its getter, so two requests are equal only when all fields match, with two nulls
 * counting as a match, and equal requests always hash alike. canEqual is the hook that keeps
 * equals symmetric when a subclass narrows what it will equal.
 */
package com.teldatro.iohub.sdk.model.instream;

import com.teldatro.iohub.sdk.model.AppNode;
import com.teldatro.iohub.sdk.model.JobMeta;
import com.teldatro.iohub.sdk.model.proto.internal.ImportPreDefParam;
import com.teldatro.iohub.sdk.model.proto.internal.JobHint;
import com.teldatro.kernel.shared.Model;

import java.util.Locale;

/**
 * No constructor is declared, so instances come from the implicit no-argument constructor with
 * every reference field null and the two long fields at zero; callers then fill the object through
 * the setters.
 */
public class ImportStartRequest implements Model {

	/**
	 * clientNode and clientApp are plain strings kept apart from the client AppNode field below;
	 * no setter updates one from the other, so a caller that sets only one form leaves the other
	 * null.
	 */
	private String clientNode;
	private String clientApp;
	/**
	 * A primitive long, so an unset taskId reads as 0 and can't be told apart from an explicit 0,
	 * unlike importTaskId below, which stays null until set.
	 */
	private long taskId;
	private String workApp;
	private String workNode;
	private Integer importTaskId;
	private String importFilePath;
	/**
	 * Typed as Object, so any value is accepted; its equality and hash come from its runtime
	 * class, which for a class that does not override equals means identity.
	 */
	private Object requestParamBody;
	private Integer userGroupId;
	private Integer userId;
	private String userName;
	private Locale locale;
	private JobMeta jobMeta;
	private String uri;
	private String args;
	private String session;

	/**
	 * Like the string pairs above, these AppNode values are stored independently of workApp,
	 * workNode, clientApp and clientNode, and equals compares both forms separately.
	 */
	private AppNode worker;
	private AppNode client;

	private ImportPreDefParam preDefParam;

	private String originalFilename;
	/**
	 * Defaults to 0, so a request whose size was never set matches, on this field, one whose size
	 * was set to 0.
	 */
	private long originalFileSize;

	private JobHint jobHint;

	private String previewSessionId;

	public String getClientNode() {
		return this.clientNode;
	}

	public String getClientApp() {
		return this.clientApp;
	}

	public long getTaskId() {
		return this.taskId;
	}

	public String getWorkApp() {
		return this.workApp;
	}

	public String getWorkNode() {
		return this.workNode;
	}

	public Integer getImportTaskId() {
		return this.importTaskId;
	}

	public String getImportFilePath() {
		return this.importFilePath;
	}

	public Object getRequestParamBody() {
		return this.requestParamBody;
	}

	public Integer getUserGroupId() {
		return this.userGroupId;
	}

	public Integer getUserId() {
		return this.userId;
	}

	public String getUserName() {
		return this.userName;
	}

	public Locale getLocale() {
		return this.locale;
	}

	public JobMeta getJobMeta() {
		return this.jobMeta;
	}

	public String getUri() {
		return this.uri;
	}

	public String getArgs() {
		return this.args;
	}

	public String getSession() {
		return this.session;
	}

	public AppNode getWorker() {
		return this.worker;
	}

	public AppNode getClient() {
		return this.client;
	}

	public ImportPreDefParam getPreDefParam() {
		return this.preDefParam;
	}

	public String getOriginalFilename() {
		return this.originalFilename;
	}

	public long getOriginalFileSize() {
		return this.originalFileSize;
	}

	public JobHint getJobHint() {
		return this.jobHint;
	}

	public String getPreviewSessionId() {
		return this.previewSessionId;
	}

	public void setClientNode(final String clientNode) {
		this.clientNode = clientNode;
	}

	public void setClientApp(final String clientApp) {
		this.clientApp = clientApp;
	}

	public void setTaskId(final long taskId) {
		this.taskId = taskId;
	}

	public void setWorkApp(final String workApp) {
		this.workApp = workApp;
	}

	public void setWorkNode(final String workNode) {
		this.workNode = workNode;
	}

	public void setImportTaskId(final Integer importTaskId) {
		this.importTaskId = importTaskId;
	}

	public void setImportFilePath(final String importFilePath) {
		this.importFilePath = importFilePath;
	}

	/**
	 * The reference is stored, not copied, so later changes the caller makes to a mutable body
	 * show up through getRequestParamBody and in equals and hashCode.
	 */
	public void setRequestParamBody(final Object requestParamBody) {
		this.requestParamBody = requestParamBody;
	}

	public void setUserGroupId(final Integer userGroupId) {
		this.userGroupId = userGroupId;
	}

	public void setUserId(final Integer userId) {
		this.userId = userId;
	}

	public void setUserName(final String userName) {
		this.userName = userName;
	}

	public void setLocale(final Locale locale) {
		this.locale = locale;
	}

	public void setJobMeta(final JobMeta jobMeta) {
		this.jobMeta = jobMeta;
	}

	public void setUri(final String uri) {
		this.uri = uri;
	}

	public void setArgs(final String args) {
		this.args = args;
	}

	public void setSession(final String session) {
		this.session = session;
	}

	public void setWorker(final AppNode worker) {
		this.worker = worker;
	}

	public void setClient(final AppNode client) {
		this.client = client;
	}

	public void setPreDefParam(final ImportPreDefParam preDefParam) {
		this.preDefParam = preDefParam;
	}

	public void setOriginalFilename(final String originalFilename) {
		this.originalFilename = originalFilename;
	}

	public void setOriginalFileSize(final long originalFileSize) {
		this.originalFileSize = originalFileSize;
	}

	public void setJobHint(final JobHint jobHint) {
		this.jobHint = jobHint;
	}

	public void setPreviewSessionId(final String previewSessionId) {
		this.previewSessionId = previewSessionId;
	}

	/**
	 * Returns early on the first mismatch: identity first, then type, then the other side's
	 * canEqual, then the two primitive longs, then each reference field in turn.
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof ImportStartRequest)) {
			return false;
		}
		final ImportStartRequest other = (ImportStartRequest) o;
		// Asking the other object rather than this one lets a subclass that overrides canEqual
		// reject a plain ImportStartRequest even when this instance would accept it, so
		// a.equals(b) and b.equals(a) agree.
		if (!other.canEqual(this)) {
			return false;
		}
		// The primitives are compared with != before any object, so these cheap checks can fail
		// fast without boxing or null handling.
		if (this.getTaskId() != other.getTaskId()) {
			return false;
		}
		if (this.getOriginalFileSize() != other.getOriginalFileSize()) {
			return false;
		}
		// Each reference field follows the same null-safe rule: both null is a match, exactly one
		// null is a mismatch, and otherwise the field's own equals decides; for example,
		// importTaskId null against 7 returns false, while 7 against 7 moves on to the next field.
		final Object this$importTaskId = this.getImportTaskId();
		final Object other$importTaskId = other.getImportTaskId();
		if (this$importTaskId == null) {
			if (other$importTaskId != null) {
				return false;
			}
		} else if (!this$importTaskId.equals(other$importTaskId)) {
			return false;
		}
		final Object this$userGroupId = this.getUserGroupId();
		final Object other$userGroupId = other.getUserGroupId();
		if (this$userGroupId == null) {
			if (other$userGroupId != null) {
				return false;
			}
		} else if (!this$userGroupId.equals(other$userGroupId)) {
			return false;
		}
		final Object this$userId = this.getUserId();
		final Object other$userId = other.getUserId();
		if (this$userId == null) {
			if (other$userId != null) {
				return false;
			}
		} else if (!this$userId.equals(other$userId)) {
			return false;
		}
		final Object this$clientNode = this.getClientNode();
		final Object other$clientNode = other.getClientNode();
		if (this$clientNode == null) {
			if (other$clientNode != null) {
				return false;
			}
		} else if (!this$clientNode.equals(other$clientNode)) {
			return false;
		}
		final Object this$clientApp = this.getClientApp();
		final Object other$clientApp = other.getClientApp();
		if (this$clientApp == null) {
			if (other$clientApp != null) {
				return false;
			}
		} else if (!this$clientApp.equals(other$clientApp)) {
			return false;
		}
		final Object this$workApp = this.getWorkApp();
		final Object other$workApp = other.getWorkApp();
		if (this$workApp == null) {
			if (other$workApp != null) {
				return false;
			}
		} else if (!this$workApp.equals(other$workApp)) {
			return false;
		}
		final Object this$workNode = this.getWorkNode();
		final Object other$workNode = other.getWorkNode();
		if (this$workNode == null) {
			if (other$workNode != null) {
				return false;
			}
		} else if (!this$workNode.equals(other$workNode)) {
			return false;
		}
		final Object this$importFilePath = this.getImportFilePath();
		final Object other$importFilePath = other.getImportFilePath();
		if (this$importFilePath == null) {
			if (other$importFilePath != null) {
				return false;
			}
		} else if (!this$importFilePath.equals(other$importFilePath)) {
			return false;
		}
		final Object this$requestParamBody = this.getRequestParamBody();
		final Object other$requestParamBody = other.getRequestParamBody();
		if (this$requestParamBody == null) {
			if (other$requestParamBody != null) {
				return false;
			}
		} else if (!this$requestParamBody.equals(other$requestParamBody)) {
			return false;
		}
		final Object this$userName = this.getUserName();
		final Object other$userName = other.getUserName();
		if (this$userName == null) {
			if (other$userName != null) {
				return false;
			}
		} else if (!this$userName.equals(other$userName)) {
			return false;
		}
		// Locale compares by value, not identity, so two Locale instances built from the same
		// settings match here.
		final Object this$locale = this.getLocale();
		final Object other$locale = other.getLocale();
		if (this$locale == null) {
			if (other$locale != null) {
				return false;
			}
		} else if (!this$locale.equals(other$locale)) {
			return false;
		}
		final Object this$jobMeta = this.getJobMeta();
		final Object other$jobMeta = other.getJobMeta();
		if (this$jobMeta == null) {
			if (other$jobMeta != null) {
				return false;
			}
		} else if (!this$jobMeta.equals(other$jobMeta)) {
			return false;
		}
		final Object this$uri = this.getUri();
		final Object other$uri = other.getUri();
		if (this$uri == null) {
			if (other$uri != null) {
				return false;
			}
		} else if (!this$uri.equals(other$uri)) {
			return false;
		}
		final Object this$args = this.getArgs();
		final Object other$args = other.getArgs();
		if (this$args == null) {
			if (other$args != null) {
				return false;
			}
		} else if (!this$args.equals(other$args)) {
			return false;
		}
		final Object this$session = this.getSession();
		final Object other$session = other.getSession();
		if (this$session == null) {
			if (other$session != null) {
				return false;
			}
		} else if (!this$session.equals(other$session)) {
			return false;
		}
		final Object this$worker = this.getWorker();
		final Object other$worker = other.getWorker();
		if (this$worker == null) {
			if (other$worker != null) {
				return false;
			}
		} else if (!this$worker.equals(other$worker)) {
			return false;
		}
		final Object this$client = this.getClient();
		final Object other$client = other.getClient();
		if (this$client == null) {
			if (other$client != null) {
				return false;
			}
		} else if (!this$client.equals(other$client)) {
			return false;
		}
		final Object this$preDefParam = this.getPreDefParam();
		final Object other$preDefParam = other.getPreDefParam();
		if (this$preDefParam == null) {
			if (other$preDefParam != null) {
				return false;
			}
		} else if (!this$preDefParam.equals(other$preDefParam)) {
			return false;
		}
		final Object this$originalFilename = this.getOriginalFilename();
		final Object other$originalFilename = other.getOriginalFilename();
		if (this$originalFilename == null) {
			if (other$originalFilename != null) {
				return false;
			}
		} else if (!this$originalFilename.equals(other$originalFilename)) {
			return false;
		}
		final Object this$jobHint = this.getJobHint();
		final Object other$jobHint = other.getJobHint();
		if (this$jobHint == null) {
			if (other$jobHint != null) {
				return false;
			}
		} else if (!this$jobHint.equals(other$jobHint)) {
			return false;
		}
		final Object this$previewSessionId = this.getPreviewSessionId();
		final Object other$previewSessionId = other.getPreviewSessionId();
		if (this$previewSessionId == null) {
			if (other$previewSessionId != null) {
				return false;
			}
		} else if (!this$previewSessionId.equals(other$previewSessionId)) {
			return false;
		}
		// Reached only when every field has matched under the rules above.
		return true;
	}

	/**
	 * As written it accepts any ImportStartRequest, subclasses included; a subclass that adds
	 * state can override it to return true only for its own type.
	 */
	protected boolean canEqual(final Object other) {
		return other instanceof ImportStartRequest;
	}

	/**
	 * Folds every field into a running total by multiplying by 59 and adding the field's hash, in
	 * the same field order as equals, so equal requests always hash alike; because every field is
	 * mutable, calling any setter after the request has been used as a hash key changes its hash.
	 */
	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final long $taskId = this.getTaskId();
		// The long is folded to 32 bits by XOR-ing its high half into its low half, as
		// Long.hashCode does; for taskId 0x1_0000_0005 the shift gives 1, the XOR leaves low bits
		// 5 ^ 1 = 4, and the total becomes 1 * 59 + 4 = 63.
		result = result * PRIME + (int) ($taskId >>> 32 ^ $taskId);
		final long $originalFileSize = this.getOriginalFileSize();
		result = result * PRIME + (int) ($originalFileSize >>> 32 ^ $originalFileSize);
		final Object $importTaskId = this.getImportTaskId();
		// A null field adds the fixed value 43, so it still moves the total rather than being
		// skipped.
		result = result * PRIME + (($importTaskId == null) ? 43 : $importTaskId.hashCode());
		final Object $userGroupId = this.getUserGroupId();
		result = result * PRIME + (($userGroupId == null) ? 43 : $userGroupId.hashCode());
		final Object $userId = this.getUserId();
		result = result * PRIME + (($userId == null) ? 43 : $userId.hashCode());
		final Object $clientNode = this.getClientNode();
		result = result * PRIME + (($clientNode == null) ? 43 : $clientNode.hashCode());
		final Object $clientApp = this.getClientApp();
		result = result * PRIME + (($clientApp == null) ? 43 : $clientApp.hashCode());
		final Object $workApp = this.getWorkApp();
		result = result * PRIME + (($workApp == null) ? 43 : $workApp.hashCode());
		final Object $workNode = this.getWorkNode();
		result = result * PRIME + (($workNode == null) ? 43 : $workNode.hashCode());
		final Object $importFilePath = this.getImportFilePath();
		result = result * PRIME + (($importFilePath == null) ? 43 : $importFilePath.hashCode());
		final Object $requestParamBody = this.getRequestParamBody();
		result = result * PRIME + (($requestParamBody == null) ? 43 : $requestParamBody.hashCode());
		final Object $userName = this.getUserName();
		result = result * PRIME + (($userName == null) ? 43 : $userName.hashCode());
		final Object $locale = this.getLocale();
		result = result * PRIME + (($locale == null) ? 43 : $locale.hashCode());
		final Object $jobMeta = this.getJobMeta();
		result = result * PRIME + (($jobMeta == null) ? 43 : $jobMeta.hashCode());
		final Object $uri = this.getUri();
		result = result * PRIME + (($uri == null) ? 43 : $uri.hashCode());
		final Object $args = this.getArgs();
		result = result * PRIME + (($args == null) ? 43 : $args.hashCode());
		final Object $session = this.getSession();
		result = result * PRIME + (($session == null) ? 43 : $session.hashCode());
		final Object $worker = this.getWorker();
		result = result * PRIME + (($worker == null) ? 43 : $worker.hashCode());
		final Object $client = this.getClient();
		result = result * PRIME + (($client == null) ? 43 : $client.hashCode());
		final Object $preDefParam = this.getPreDefParam();
		result = result * PRIME + (($preDefParam == null) ? 43 : $preDefParam.hashCode());
		final Object $originalFilename = this.getOriginalFilename();
		result = result * PRIME + (($originalFilename == null) ? 43 : $originalFilename.hashCode());
		final Object $jobHint = this.getJobHint();
		result = result * PRIME + (($jobHint == null) ? 43 : $jobHint.hashCode());
		final Object $previewSessionId = this.getPreviewSessionId();
		result = result * PRIME + (($previewSessionId == null) ? 43 : $previewSessionId.hashCode());
		// The multiplications overflow and wrap freely; only consistency with equals matters, not
		// the size of the value.
		return result;
	}

	/**
	 * Lists every field in declaration order, with null fields printed as null and nested objects
	 * rendered through their own toString; nothing is masked or shortened.
	 */
	@Override
	public String toString() {
		return "ImportStartRequest(clientNode=" + this.getClientNode() + ", clientApp=" + this.getClientApp()
				+ ", taskId=" + this.getTaskId() + ", workApp=" + this.getWorkApp() + ", workNode="
				+ this.getWorkNode() + ", importTaskId=" + this.getImportTaskId() + ", importFilePath="
				+ this.getImportFilePath() + ", requestParamBody=" + this.getRequestParamBody() + ", userGroupId="
				+ this.getUserGroupId() + ", userId=" + this.getUserId() + ", userName=" + this.getUserName()
				+ ", locale=" + this.getLocale() + ", jobMeta=" + this.getJobMeta() + ", uri=" + this.getUri()
				+ ", args=" + this.getArgs() + ", session=" + this.getSession() + ", worker=" + this.getWorker()
				+ ", client=" + this.getClient() + ", preDefParam=" + this.getPreDefParam() + ", originalFilename="
				+ this.getOriginalFilename() + ", originalFileSize=" + this.getOriginalFileSize() + ", jobHint="
				+ this.getJobHint() + ", previewSessionId=" + this.getPreviewSessionId() + ")";
	}
}
