/*
 * Stores a student's study loop in SQL tables reached through LocalDatabase: learning artifacts
 * with their source assets, spaced-review cards and their attempts, study reports, agent
 * proposals, and agent threads, messages and memories. Reads go through database.read and return
 * the value directly, with failures wrapped in IllegalStateException. Writes go through
 * database.write and call join() on its result before returning. Instants are stored as their
 * toString text and parsed back with Instant.parse. Several INSERTs give no column list, so their
 * parameter order must match the table's column order.
 */
package cn.norlator.store;

import cn.norlator.core.student.AgentProposal;
import cn.norlator.core.student.LearningArtifactType;
import cn.norlator.core.student.LearningArtifactView;
import cn.norlator.core.student.ReviewCardView;
import cn.norlator.core.student.ReviewRating;
import cn.norlator.core.student.StudyReportView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class LearningLoopRepository {
    private final LocalDatabase database;
    public LearningLoopRepository(LocalDatabase database) { this.database = database; }

    public void saveArtifact(LearningArtifactView artifact) {
        database.write(c -> {
            // The upsert changes only title, content, status and updated_at on an existing id;
            // course, type and created_at keep their first-saved values.
            try (PreparedStatement p = c.prepareStatement("INSERT INTO learning_artifact VALUES(?,?,?,?,?,?,?,?) ON CONFLICT(id) DO UPDATE SET title=excluded.title,content=excluded.content,status=excluded.status,updated_at=excluded.updated_at")) {
                p.setString(1, artifact.id()); p.setString(2, artifact.courseId()); p.setString(3, artifact.type().name());
                p.setString(4, artifact.title()); p.setString(5, artifact.content()); p.setString(6, artifact.status());
                p.setString(7, artifact.createdAt().toString()); p.setString(8, artifact.updatedAt().toString()); p.executeUpdate();
            }
            // The source links are replaced wholesale: old rows for this artifact are deleted,
            // then one row per current asset id is inserted with an empty source_locator.
            try (PreparedStatement d = c.prepareStatement("DELETE FROM learning_artifact_source WHERE artifact_id=?")) { d.setString(1, artifact.id()); d.executeUpdate(); }
            try (PreparedStatement p = c.prepareStatement("INSERT INTO learning_artifact_source(artifact_id,asset_id,source_locator) VALUES(?,?,'')")) {
                for (String id : artifact.sourceAssetIds()) { p.setString(1, artifact.id()); p.setString(2, id); p.addBatch(); }
                p.executeBatch();
            }
            return null;
        }).join();
    }

    public List<LearningArtifactView> artifacts(String courseId) {
        try {
        return database.read(c -> {
            try {
            List<LearningArtifactView> out = new ArrayList<>();
            try (PreparedStatement p = c.prepareStatement("SELECT id,type,title,content,status,created_at,updated_at FROM learning_artifact WHERE course_id=? ORDER BY updated_at DESC")) {
                p.setString(1, courseId);
                try (ResultSet r = p.executeQuery()) {
                    while (r.next()) {
                        // Each artifact row triggers a separate sourceIds query on the same
                        // connection, so one call issues 1 + N queries for N artifacts.
                        String id=r.getString(1); out.add(new LearningArtifactView(id,courseId,LearningArtifactType.valueOf(r.getString(2)),r.getString(3),r.getString(4),r.getString(5),sourceIds(c,id),Instant.parse(r.getString(6)),Instant.parse(r.getString(7))));
                    }
                }
            }
            // A read SQLException is wrapped here, and the outer catch wraps anything read throws,
            // so callers only see IllegalStateException.
            return List.copyOf(out);
            } catch (SQLException e) { throw new IllegalStateException("cannot read learning artifacts", e); }
        });
        } catch (Exception e) { throw new IllegalStateException("cannot read learning artifacts", e); }
    }
    /**
     * Returns the artifact's asset ids in database order; the list is empty when none are linked.
     */
    private static List<String> sourceIds(Connection c, String artifact) throws SQLException {
        List<String> out=new ArrayList<>();
        try (PreparedStatement p=c.prepareStatement("SELECT asset_id FROM learning_artifact_source WHERE artifact_id=?")){p.setString(1,artifact);try(ResultSet r=p.executeQuery()){while(r.next())out.add(r.getString(1));}}
        return out;
    }
    /**
     * Plain INSERT with no conflict clause: column 3 is always NULL, solutionUnlocked is stored as
     * 1/0, and updated_at comes from now rather than from the view.
     */
    public void saveReview(ReviewCardView v, Instant now){database.write(c->{try(PreparedStatement p=c.prepareStatement("INSERT INTO review_card VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)")){p.setString(1,v.id());p.setString(2,v.courseId());p.setNull(3,Types.VARCHAR);p.setString(4,v.question());p.setString(5,v.wrongStep());p.setString(6,v.misconception());p.setString(7,v.correctMethod());p.setString(8,v.conceptId());p.setInt(9,v.solutionUnlocked()?1:0);p.setInt(10,v.streak());p.setString(11,v.nextReviewAt().toString());p.setString(12,v.createdAt().toString());p.setString(13,now.toString());p.executeUpdate();} return null;}).join();}
    /**
     * Returns the course's cards whose next_review_at is at or before now, earliest due first,
     * comparing the stored timestamp text against now.toString().
     */
    public List<ReviewCardView> dueReviews(String course, Instant now){try{return database.read(c->{try{List<ReviewCardView> out=new ArrayList<>();try(PreparedStatement p=c.prepareStatement("SELECT id,question,wrong_step,misconception_text,correct_method,concept_id,solution_unlocked,streak,next_review_at,created_at FROM review_card WHERE course_id=? AND next_review_at<=? ORDER BY next_review_at")){p.setString(1,course);p.setString(2,now.toString());try(ResultSet r=p.executeQuery()){while(r.next())out.add(new ReviewCardView(r.getString(1),course,r.getString(2),r.getString(3),r.getString(4),r.getString(5),r.getString(6),r.getInt(7)==1,r.getInt(8),Instant.parse(r.getString(9)),Instant.parse(r.getString(10))));}}return List.copyOf(out);}catch(SQLException e){throw new IllegalStateException("cannot read review cards",e);}});}catch(Exception e){throw new IllegalStateException("cannot read review cards",e);}}
    /**
     * Reads the current streak and throws if the card is missing. MASTERED adds one to the streak
     * and any other rating resets it to 0. AGAIN is due in 1 day and UNCERTAIN in 3. For MASTERED
     * the interval follows the new streak: 1→7, 2→14, 3→30, 4 or more→60 days (old 2 → next 3 →
     * due now+30d). It then updates the card and logs an attempt with the old and new streak and
     * due time.
     */
    public void rate(String id, ReviewRating rating, Instant now){database.write(c->{int old;try(PreparedStatement q=c.prepareStatement("SELECT streak FROM review_card WHERE id=?")){q.setString(1,id);try(ResultSet r=q.executeQuery()){if(!r.next())throw new SQLException("review card missing");old=r.getInt(1);}}int next=rating==ReviewRating.MASTERED?old+1:0;long days=rating==ReviewRating.AGAIN?1:rating==ReviewRating.UNCERTAIN?3:(switch(Math.min(next,4)){case 1->7;case 2->14;case 3->30;default->60;});Instant due=now.plus(Duration.ofDays(days));try(PreparedStatement p=c.prepareStatement("UPDATE review_card SET streak=?,next_review_at=?,updated_at=? WHERE id=?")){p.setInt(1,next);p.setString(2,due.toString());p.setString(3,now.toString());p.setString(4,id);p.executeUpdate();}try(PreparedStatement p=c.prepareStatement("INSERT INTO review_attempt VALUES(?,?,?,?,?,?,?)")){p.setString(1,"review-attempt-"+UUID.randomUUID());p.setString(2,id);p.setString(3,rating.name());p.setInt(4,old);p.setInt(5,next);p.setString(6,now.toString());p.setString(7,due.toString());p.executeUpdate();}return null;}).join();}
    /**
     * aiGenerated is stored as 1/0; there is no conflict clause, so each report id is inserted
     * once.
     */
    public void saveReport(StudyReportView v){database.write(c->{try(PreparedStatement p=c.prepareStatement("INSERT INTO study_report VALUES(?,?,?,?,?,?,?,?)")){p.setString(1,v.id());p.setString(2,v.period());p.setString(3,v.periodStart().toString());p.setString(4,v.periodEnd().toString());p.setString(5,v.metrics());p.setString(6,v.narrative());p.setInt(7,v.aiGenerated()?1:0);p.setString(8,v.createdAt().toString());p.executeUpdate();}return null;}).join();}
    /**
     * Re-saving an existing id changes only status and decided_at; a null decidedAt is written as
     * SQL NULL.
     */
    public void saveProposal(AgentProposal p){database.write(c->{try(PreparedStatement s=c.prepareStatement("INSERT INTO agent_proposal VALUES(?,?,?,?,?,?,?) ON CONFLICT(id) DO UPDATE SET status=excluded.status,decided_at=excluded.decided_at")){s.setString(1,p.id());s.setString(2,p.action().name());s.setString(3,p.title());s.setString(4,p.payload());s.setString(5,p.status());s.setString(6,p.createdAt().toString());s.setString(7,p.decidedAt()==null?null:p.decidedAt().toString());s.executeUpdate();}return null;}).join();}
    /**
     * Empty when no proposal has this id.
     */
    public Optional<String> proposalStatus(String id){try{return database.read(c->{try(PreparedStatement s=c.prepareStatement("SELECT status FROM agent_proposal WHERE id=?")){s.setString(1,id);try(ResultSet r=s.executeQuery()){return r.next()?Optional.of(r.getString(1)):Optional.empty();}}});}catch(Exception e){throw new IllegalStateException("cannot read agent proposal",e);}}

    /**
     * One message in an agent thread, as stored and returned by the message methods.
     */
    public record AgentMessage(String id,String threadId,String role,String content,Instant createdAt){}
    /**
     * One remembered fact; kind is whatever the caller passed when saving.
     */
    public record AgentMemory(String id,String kind,String content,Instant updatedAt){}
    /**
     * Reuses the thread with the latest updated_at, or creates one with a fixed title when the
     * table is empty. Since saveAgentMessage bumps updated_at, the thread written to last is the
     * one returned.
     */
    public String ensureAgentThread(Instant now){return database.write(c->{try(PreparedStatement q=c.prepareStatement("SELECT id FROM agent_thread ORDER BY updated_at DESC LIMIT 1");ResultSet r=q.executeQuery()){if(r.next())return r.getString(1);}String id="agent-thread-"+UUID.randomUUID();try(PreparedStatement s=c.prepareStatement("INSERT INTO agent_thread VALUES(?,?,?,?)")){s.setString(1,id);s.setString(2,"个人 Agent");s.setString(3,now.toString());s.setString(4,now.toString());s.executeUpdate();}return id;}).join();}
    /**
     * The id is generated before the write so the returned record matches the inserted row.
     * Touching the thread's updated_at keeps it first for ensureAgentThread.
     */
    public AgentMessage saveAgentMessage(String thread,String role,String content,Instant now){String id="agent-message-"+UUID.randomUUID();database.write(c->{try(PreparedStatement s=c.prepareStatement("INSERT INTO agent_message VALUES(?,?,?,?,?)")){s.setString(1,id);s.setString(2,thread);s.setString(3,role);s.setString(4,content);s.setString(5,now.toString());s.executeUpdate();}try(PreparedStatement s=c.prepareStatement("UPDATE agent_thread SET updated_at=? WHERE id=?")){s.setString(1,now.toString());s.setString(2,thread);s.executeUpdate();}return null;}).join();return new AgentMessage(id,thread,role,content,now);}
    /**
     * limit is clamped to 1–40 (0 → 1, 100 → 40). The inner query takes the newest messages and
     * the outer query reorders them oldest first, for a chronological recent window.
     */
    public List<AgentMessage> recentAgentMessages(String thread,int limit){try{return database.read(c->{List<AgentMessage>out=new ArrayList<>();try(PreparedStatement s=c.prepareStatement("SELECT id,role,content,created_at FROM (SELECT id,role,content,created_at FROM agent_message WHERE thread_id=? ORDER BY created_at DESC LIMIT ?) ORDER BY created_at")){s.setString(1,thread);s.setInt(2,Math.max(1,Math.min(limit,40)));try(ResultSet r=s.executeQuery()){while(r.next())out.add(new AgentMessage(r.getString(1),thread,r.getString(2),r.getString(3),Instant.parse(r.getString(4))));}}return List.copyOf(out);});}catch(Exception e){throw new IllegalStateException("cannot read agent messages",e);}}
    /**
     * Content is stripped, then compared case-insensitively against active memories. On a match
     * only updated_at is refreshed and the existing id is returned, with the passed kind, though
     * the stored kind is unchanged. Otherwise a new active row is inserted, with sourceId recorded
     * only here.
     */
    public AgentMemory saveAgentMemory(String kind,String content,String sourceId,Instant now){String normalized=content.strip();return database.write(c->{try(PreparedStatement q=c.prepareStatement("SELECT id,created_at FROM agent_memory WHERE active=1 AND lower(content)=lower(?) LIMIT 1")){q.setString(1,normalized);try(ResultSet r=q.executeQuery()){if(r.next()){String id=r.getString(1);try(PreparedStatement u=c.prepareStatement("UPDATE agent_memory SET updated_at=? WHERE id=?")){u.setString(1,now.toString());u.setString(2,id);u.executeUpdate();}return new AgentMemory(id,kind,normalized,now);}}}String id="agent-memory-"+UUID.randomUUID();try(PreparedStatement s=c.prepareStatement("INSERT INTO agent_memory VALUES(?,?,?,?,1,?,?)")){s.setString(1,id);s.setString(2,kind);s.setString(3,normalized);s.setString(4,sourceId);s.setString(5,now.toString());s.setString(6,now.toString());s.executeUpdate();}return new AgentMemory(id,kind,normalized,now);}).join();}
    /**
     * Active memories only, most recently updated first, limit clamped to 1–100.
     */
    public List<AgentMemory> activeAgentMemories(int limit){try{return database.read(c->{List<AgentMemory>out=new ArrayList<>();try(PreparedStatement s=c.prepareStatement("SELECT id,kind,content,updated_at FROM agent_memory WHERE active=1 ORDER BY updated_at DESC LIMIT ?")){s.setInt(1,Math.max(1,Math.min(limit,100)));try(ResultSet r=s.executeQuery()){while(r.next())out.add(new AgentMemory(r.getString(1),r.getString(2),r.getString(3),Instant.parse(r.getString(4))));}}return List.copyOf(out);});}catch(Exception e){throw new IllegalStateException("cannot read agent memory",e);}}
    /**
     * Soft delete: rows are only marked inactive, so a later save of the same content inserts a
     * new row rather than reviving the old one.
     */
    public void clearAgentMemories(Instant now){database.write(c->{try(PreparedStatement s=c.prepareStatement("UPDATE agent_memory SET active=0,updated_at=? WHERE active=1")){s.setString(1,now.toString());s.executeUpdate();}return null;}).join();}
}
